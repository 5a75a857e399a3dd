/*
 * Dynamic proxy handler that XmlRpcProxyFactory.newProxy creates for each proxy. A call on the
 * proxy goes through the factory's XmlRpcClient under a name built from the proxied interface's
 * class name and the method name. The reply is converted to the method's declared return type by
 * the factory's TypeConverterFactory. An XmlRpcException is wrapped in a ServerException.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeConverter;

class XmlRpcInvocationHandler implements InvocationHandler {

    final XmlRpcProxyFactory owner;
    final Class proxyClass;
    private static final String errorMessage = decode("");

    XmlRpcInvocationHandler(XmlRpcProxyFactory owner, Class proxyClass) {
        this.owner = owner;
        this.proxyClass = proxyClass;
    }

    @Override
    public Object invoke(Object proxy, Method mthd, Object[] args) throws Throwable {
        // When the factory's verbose flag is set and RsaKeys.useAlternatePath is false, methods
        // declared by Object, such as toString and hashCode, run on this handler and are not sent
        // to the server.
        boolean invokeLocally = owner.isVerbose();
        if (!RsaKeys.useAlternatePath && invokeLocally)
            invokeLocally = mthd.getDeclaringClass().equals(Object.class);
        if (invokeLocally)
            return mthd.invoke(this, args);
        String method = proxyClass.getName() + "" + mthd.getName();
        Object ret = null;

        try {
            ret = owner.client.execute(method, args);
        } catch (XmlRpcException e) {
            throw new ServerException(e, errorMessage);
        }


        // Conversion is needed because XML-RPC replies use generic types, such as Object[] for
        // arrays, which the converter turns into the declared return type.
        TypeConverter tc = owner.converterFactory.getTypeConverter(
                mthd.getReturnType());
        return tc.convert(ret);
    }

    // XORs each character with the class key.
    private static String decode(String str) {
        char[] charArray = str.toCharArray();
        for (int i = 0, length = charArray.length; i < length; i++)
            charArray[i] ^= cypher[i % cypher.length];
        return new String(charArray).intern();
    }

    private static final int[] cypher = new int[]{12, 121, 127, 15, 78};
}
