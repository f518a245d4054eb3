/*
 * Stand-in for the online parameters of an analytics service (the service is not reachable here):
 * a parameter is the Java system property of the same name.
 */
package com.umeng.analytics;

public class UMMobclickController {
    /** The online parameter key, "" when none is set. */
    public static String getConfigParams(String key) {
        return System.getProperty(key, "");
    }
}
