/*
 * Stand-in for the maker's agent client library (not to be had), written here from its callers: a socket
 * factory whose sockets reach a port on the agent's side through the agent. Plain TCP: "secured" is
 * accepted and ignored.
 */
package com.experitest.cloudagent.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class AgentTargetedSocketFactory extends SocketFactory {

    private final String agentHost;
    private final int agentPort;

    public AgentTargetedSocketFactory(String host, int port, boolean secured) {
        this.agentHost = host;
        this.agentPort = port;
    }

    /**
     * Opens a socket to the agent, joined by the agent to targetPort on its side.
     */
    @Override
    public Socket createSocket(String targetHost, int targetPort) throws IOException {
        Socket socket = new Socket(agentHost, agentPort);
        socket.getOutputStream().write(AgentManagementClientFactory.composeForwarderTrigger(targetPort));
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Socket createSocket(InetAddress host, int port) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
        throw new UnsupportedOperationException();
    }
}
