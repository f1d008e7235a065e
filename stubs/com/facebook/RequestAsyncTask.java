// Stand-in for the Facebook SDK (a sign-in service): see the README.
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Runs requests in the background; their callbacks come on the main thread. */
public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {
    private final List<Request> requests;

    public RequestAsyncTask(Request... requests) {
        this(Arrays.asList(requests));
    }

    public RequestAsyncTask(Collection<Request> requests) {
        this.requests = new ArrayList<Request>(requests);
    }

    @Override
    protected List<Response> doInBackground(Void... params) {
        List<Response> responses = new ArrayList<Response>();
        for (Request request : requests) {
            responses.add(request.execute());
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<Response> responses) {
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).callback != null) {
                requests.get(i).callback.onCompleted(responses.get(i));
            }
        }
    }
}
