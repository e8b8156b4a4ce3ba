/*
 * Stand-in for the TCP-over-WebSocket socket factory of the maker's agent client library (not to be had):
 * plain TCP to the agent, as AgentTargetedSocketFactory; "secured" and the URI's path are ignored.
 */
package com.experitest.cloudagent.api.tcpoverws;

import com.experitest.cloudagent.api.AgentTargetedSocketFactory;

import java.net.URI;

public class TowsSocketFactory extends AgentTargetedSocketFactory {

    public TowsSocketFactory(URI uri, boolean secured) {
        super(uri.getHost(), uri.getPort(), secured);
    }

    public TowsSocketFactory(String host, int port, boolean secured) {
        super(host, port, secured);
    }
}
