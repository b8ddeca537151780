// Stand-in for the crash-reporting service's kit, new Crashlytics(); does nothing.
package com.crashlytics.android;

public class Crashlytics {
}
