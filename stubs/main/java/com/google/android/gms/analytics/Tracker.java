/*
 * Stand-in for Google Play services analytics' Tracker, which no registry serves here
 * (play-services-analytics-impl). GoogleAnalyticsSender only holds a field of this type and never
 * sends anything, so the class has no members.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
