package com.dalralin.util.key;

import java.security.PublicKey;

/**
 * The licence server's remote interface, reached through an XML-RPC proxy.
 */
public interface Activation {

    Expiration getExpiration(String uuid, String macs, PublicKey publicKey) throws KeyException;

    byte[] activateV3(String uuid, String macs, PublicKey publicKey, String userInput, long version,
            String product, long option) throws KeyException;
}
