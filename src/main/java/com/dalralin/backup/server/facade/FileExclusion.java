/*
 * A value object naming one backup exclusion by its path and two flags. Two exclusions are equal
 * only when path and both flags match. The hash packs the flags into the two low bits, so it stays
 * consistent with equals.
 */
package com.dalralin.backup.server.facade;

import java.io.Serializable;

/**
 * A path the agent leaves out of a backup; a recursive exclusion also leaves out everything under it.
 */
public class FileExclusion implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String path;
	private final boolean recursive;
	private final boolean wildcard;

	public FileExclusion(String path, boolean recursive, boolean wildcard) {
		this.path = path;
		this.recursive = recursive;
		this.wildcard = wildcard;
	}

	public String getPath() {
		return path;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public boolean isWildcard() {
		return wildcard;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FileExclusion)) {
			return false;
		}
		FileExclusion other = (FileExclusion) o;
		return path.equals(other.path) && recursive == other.recursive && wildcard == other.wildcard;
	}

	@Override
	public int hashCode() {
		// For example, path hash 10 with recursive true and wildcard false gives 10 * 4 + 2 + 0 =
		// 42; changing either flag changes the result.
		return path.hashCode() * 4 + (recursive ? 2 : 0) + (wildcard ? 1 : 0);
	}
}
