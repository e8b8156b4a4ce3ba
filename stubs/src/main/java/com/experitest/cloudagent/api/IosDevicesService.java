/*
 * Stand-in for the iOS devices service of the maker's agent client library (not to be had):
 * written here from its callers. Answered by stubs.AgentStandIn.
 */
package com.experitest.cloudagent.api;

public interface IosDevicesService {

    boolean startIosDebugServer();

    boolean stopIosDebugService();

    byte[] getPlistFileById(String udid);
}
