/*
 * Stand-in for the agent management service of the maker's agent client library (not to be had):
 * written here from its callers. Answered by stubs.AgentStandIn.
 */
package com.experitest.cloudagent.api;

public interface AgentManagementService {

    String getVersion();

    String runAdbShell(int timeoutMs, String... args);

    int getFreePort();
}
