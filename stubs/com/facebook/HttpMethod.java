// Stand-in for the Facebook SDK (a sign-in service): see the README.
package com.facebook;

/** How a request reaches the graph: GET reads a path, POST adds to it. */
public enum HttpMethod {
    GET,
    POST
}
