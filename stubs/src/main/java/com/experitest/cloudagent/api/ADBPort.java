/*
 * Stand-in for the maker's agent client library (not to be had): the port of the adb server on the agent.
 */
package com.experitest.cloudagent.api;

public class ADBPort {
    public static final int DEFAULT = 5037;
}
