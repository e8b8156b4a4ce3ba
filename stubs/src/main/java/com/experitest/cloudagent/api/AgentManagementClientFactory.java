/*
 * Stand-in for the client factory of the maker's agent client library (not to be had), written here from
 * its callers. Plain TCP throughout: the "secured" flag is accepted and ignored, and only the host and port
 * of a service URI are used. A service call opens a socket to the agent, writes the method name and its
 * arguments with an ObjectOutputStream and reads back the result or the exception thrown; a socket that
 * starts with a forwarder trigger is joined by the agent to a port on its side (see stubs.AgentStandIn).
 */
package com.experitest.cloudagent.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.xml.ws.WebServiceException;

public class AgentManagementClientFactory {

    public static AgentManagementService create(String host, int port, int timeoutMs, boolean secured) {
        return createService(URI.create("http://" + host + ":" + port), timeoutMs, secured, AgentManagementService.class);
    }

    public static IosDevicesService createIosService(String host, int port, int timeoutMs, boolean secured) {
        return createService(URI.create("http://" + host + ":" + port), timeoutMs, secured, IosDevicesService.class);
    }

    public static <T> T createService(URI uri, int timeoutMs, boolean secured, Class<T> serviceClass) {
        InvocationHandler handler = (proxy, method, args) -> {
            Object result;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), timeoutMs);
                socket.setSoTimeout(timeoutMs);
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.writeObject(method.getName());
                out.writeObject(args);
                out.flush();
                result = new ObjectInputStream(socket.getInputStream()).readObject();
            } catch (IOException e) {
                throw new WebServiceException("Failed to call " + method.getName() + " on agent " + uri, e);
            }
            if (result instanceof Throwable) {
                throw (Throwable) result;
            }
            return result;
        };
        return serviceClass.cast(Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[] { serviceClass }, handler));
    }

    /**
     * @return the prefix that asks the agent to join this socket to innerPort on its side:
     * two marker bytes, then the port
     */
    public static byte[] composeForwarderTrigger(int innerPort) {
        return ByteBuffer.allocate(6).put((byte) 'R').put((byte) 'D').putInt(innerPort).array();
    }
}
