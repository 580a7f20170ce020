/*
 * Stand-in for Flurry's analytics agent: the native engine is handed this class and calls it by
 * name; with nothing to report to, it has no members.
 */
package com.flurry.android;

public final class FlurryAgent {
}
