/*
 * Stand-in for the device bean of the maker's cloud server API (not to be had): the fields of a device
 * as the cloud server (here stubs.CloudServerStandIn) sends them in JSON, read by Gson.
 */
package com.experitest.cloudserver.api;

public class CloudServerDeviceInfo {

    private String udid;
    private String deviceType;
    private String agentHost;
    private String agentPort;
    private String agentInternalHost;
    private String agentInternalPort;
    private boolean secured;
    private String currentUser;
    private String status;

    public String getUdid() {
        return udid;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getAgentHost() {
        return agentHost;
    }

    public String getAgentPort() {
        return agentPort;
    }

    public String getAgentInternalHost() {
        return agentInternalHost;
    }

    public String getAgentInternalPort() {
        return agentInternalPort;
    }

    public boolean isSecured() {
        return secured;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public String getStatus() {
        return status;
    }
}
