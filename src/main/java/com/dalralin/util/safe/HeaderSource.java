package com.dalralin.util.safe;

/**
 * The type codes, kinds and feature types that a licence key header may hold.
 */
public interface HeaderSource {

    long[] KNOWN_ENTRY_TYPES = {3974881762L, 3974881763L, 3974881764L};

    long[] TYPE_CODES = KNOWN_ENTRY_TYPES;

    long[] KNOWN_KINDS = {3974885627L, 3974885629L, 15873120L, 15873113L, 13L, 131L, 132L};

    long[] KNOWN_FEATURE_TYPES = {3974883048L, 3974883056L, 3974883057L, 3974883058L};
}
