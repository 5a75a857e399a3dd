/*
 * Stand-in for an HTTPS transport factory that xmlrpc-client 3.1.3 does not have.
 * A Sun HTTP transport factory whose connections use the given socket factory and hostname verifier.
 */
package org.apache.xmlrpc.client;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class XmlRpcSunHttpsTransportFactory extends XmlRpcSunHttpTransportFactory {

    private final HostnameVerifier hostnameVerifier;
    private final SSLSocketFactory socketFactory;

    public XmlRpcSunHttpsTransportFactory(XmlRpcClient client, HostnameVerifier hostnameVerifier,
            SSLSocketFactory socketFactory) {
        super(client);
        this.hostnameVerifier = hostnameVerifier;
        this.socketFactory = socketFactory;
    }

    @Override
    public XmlRpcTransport getTransport() {
        return new XmlRpcSunHttpTransport(getClient()) {
            @Override
            protected URLConnection newURLConnection(URL url) throws IOException {
                URLConnection connection = super.newURLConnection(url);
                if (connection instanceof HttpsURLConnection) {
                    HttpsURLConnection https = (HttpsURLConnection) connection;
                    https.setSSLSocketFactory(socketFactory);
                    https.setHostnameVerifier(hostnameVerifier);
                }
                return connection;
            }
        };
    }
}
