// Stand-in for the crash-reporting service's kit (new Crashlytics() in shrunk names); does nothing.
package com.a.a;

public class a_2 {
}
