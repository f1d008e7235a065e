// Stand-in for the Facebook SDK (a sign-in service): see the README.
package com.facebook;

/** The life of a Session: created, with a saved token loaded, open, open with new permissions. */
public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    OPENED_TOKEN_UPDATED
}
