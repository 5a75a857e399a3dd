package com.dalralin.util.safe;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts a connection when the host name asked for is the session's peer host.
 * The peer's certificate itself is checked by the trust manager.
 */
public class HostnameVerifierImpl implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return hostname != null && hostname.equalsIgnoreCase(session.getPeerHost());
    }
}
