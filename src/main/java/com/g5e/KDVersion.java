/*
 * Holds the build timestamp string as a public constant.
 */
package com.g5e;

public final class KDVersion
{
    public static final String BUILD_DATE = "Dec 19 2012 18:27:32";
}
