/*
 * Stand-in for Fiksu's install tracking: the native engine is handed this class and calls it by
 * name; with nothing to report to, it has no members.
 */
package com.fiksu.asotracking;

public class FiksuTrackingManager {
}
