package com.dalralin.util.safe;

import java.lang.reflect.Proxy;

import mazz.i18n.annotation.I18NMessage;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeConverterFactory;
import org.apache.xmlrpc.common.TypeConverterFactoryImpl;

/**
 * <p>
 * This proxy factory creates proxies for client-side remoting, using XML-RPC as the underlying transport mechanism.
 * Only non-static methods may be used, and all methods must specify only XML-RPC compatible types for their arguments and return values.
 * </p>
 */

public class XmlRpcProxyFactory {

    /**
     * The error message you are likely to get if the Server is not responding
     */
    @I18NMessage("Exception occured while contacting Acmecorp Server")
    public static final String exceptionMessage = decode("");

    final XmlRpcClient client;

    final TypeConverterFactory converterFactory;
    private boolean verbose;
    private static Logger logger = Logger.getLogger(XmlRpcProxyFactory.class.getName());
    private int maxRetries = 0;

    /**
     * <p>
     * Class constructor for XmlRpcProxyFactory.
     * </p>
     *
     * @param client - The client with which to make RPC requests with.
     * @param factory - The type converter factory to use for return value conversions.
     */
    public XmlRpcProxyFactory(XmlRpcClient client, TypeConverterFactory factory) {
        this.converterFactory = factory;
        this.client = client;
    }

    /**
     * Class constructor for XmlRpcProxyFactory
     * @param client  - The client with which to make RPC requests with.
     */
    public XmlRpcProxyFactory(XmlRpcClient client) {
        this(client, new TypeConverterFactoryImpl());
    }

    /**
     * Class constructor for XmlRpcProxyFactory
     * @param client  - The client with which to make RPC requests with.
     * @param maxRetries - The maximum number of retries.
     */
    public XmlRpcProxyFactory(XmlRpcClient client, int maxRetries) {
        this(client);
        this.maxRetries = maxRetries;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * Returns the client associated with this factory.
     * @return The {@code org.apache.xmlrpc.XmlRpcClient} associated with this factory.
     */
    public XmlRpcClient getClient() {
        return client;
    }

    /**
     * Getter method for the flag that makes methods declared by {@code Object} run locally instead of remotely.
     *
     * @return True if verbose flag is set.
     */
    public boolean isVerbose() {
        return verbose;
    }

    /**
     * Setter method for the flag that makes methods declared by {@code Object} run locally instead of remotely.
     *
     * @param verbose true if the verbose flag is set.
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Creates a new instance of a proxy
     * @param c - The {@code java.lang.Class} for which the proxy should be created in the context of the default ClassLoader for this thread.
     * @return Instance of proxy.
     */
    public Object newProxy(Class c) {
        return newProxy(Thread.currentThread().getContextClassLoader(), c);
    }

    /**
     * Create a new instance of a proxy in the context of a specified ClassLoader.
     * @param loader - The class loader to which the proxy will be defined
     * @param c - The {@code java.lang.Class} for which the proxy should be created
     * @return Instance of proxy.
     */
    public Object newProxy(ClassLoader loader, Class c) {
        return Proxy.newProxyInstance(loader, new Class[]{c},
                new XmlRpcInvocationHandler(this, c));
    }

    // XORs each character with the class key.
    private static String decode(String str) {
        char[] charArray = str.toCharArray();
        for (int i = 0, length = charArray.length; i < length; i++)
            charArray[i] ^= cypher[i % cypher.length];
        return new String(charArray).intern();
    }

    public static int instanceCount = 0;
    private static final int[] cypher = new int[]{8, 9, 49, 72, 1};
}
