// Stand-in for the Facebook SDK (a sign-in service): see the README.
package com.facebook;

/** The kinds of logging that Settings can turn on. */
public enum LoggingBehavior {
    APP_EVENTS
}
