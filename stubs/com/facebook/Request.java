// Stand-in for the Facebook SDK (a sign-in service): see the README. The service's data is the
// in-memory graph below, which a run's setup fills as the service would hold it.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Hashtable;

/** One request on a graph path, answered by the in-memory graph. */
public class Request {
    /** The service's graph: each path, such as "me" or "123/scores", holds one JSON object. */
    public static final Hashtable<String, JSONObject> graph = new Hashtable<String, JSONObject>();

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * Answers without an open session fail. GET answers the object at the path; POST adds the
     * parameters to the path's "data" array and answers them.
     */
    Response execute() {
        if (session == null || !session.isOpened()) {
            return new Response(null);
        }
        try {
            synchronized (graph) {
                if (httpMethod == HttpMethod.GET) {
                    JSONObject node = graph.get(graphPath);
                    return new Response(node == null ? null : GraphObject.Factory.create(node, GraphObject.class));
                }
                JSONObject posted = new JSONObject();
                for (String key : parameters.keySet()) {
                    posted.put(key, parameters.get(key));
                }
                if (!graph.containsKey(graphPath)) {
                    graph.put(graphPath, new JSONObject().put("data", new JSONArray()));
                }
                graph.get(graphPath).getJSONArray("data").put(posted);
                return new Response(GraphObject.Factory.create(posted, GraphObject.class));
            }
        } catch (JSONException e) {
            return new Response(null);
        }
    }
}
