/*
 * Holds this package's custom permission name as a string constant.
 */
package com.seltenix.template;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.seltenix.template.permission.JPUSH_MESSAGE";
  }
}
