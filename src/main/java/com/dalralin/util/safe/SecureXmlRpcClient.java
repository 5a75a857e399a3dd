package com.dalralin.util.safe;

import org.apache.xmlrpc.client.XmlRpcClient;

/**
 * An XML-RPC client that remembers whether server certificates are to be validated.
 */
public class SecureXmlRpcClient extends XmlRpcClient {

    private volatile boolean validateCerts = true;

    public void setValidateCerts(boolean validateCerts) {
        this.validateCerts = validateCerts;
    }
}
