/*
 * Exposes the app's custom JPUSH_MESSAGE permission name as a string constant.
 */
package com.jc.winter.gp;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.jc.winter.gp.permission.JPUSH_MESSAGE";
    }
}
