// Stand-in for the Facebook SDK (a sign-in service): see the README.
package com.facebook;

import com.facebook.model.GraphObject;

/** A request's answer: the graph object read or written, or null when the request failed. */
public class Response {
    private final GraphObject graphObject;

    Response(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    public final GraphObject getGraphObject() {
        return graphObject;
    }
}
