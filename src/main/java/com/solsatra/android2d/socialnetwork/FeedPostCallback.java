package com.solsatra.android2d.socialnetwork;

import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;

/**
 * Logs the outcome of the feed post that postFeed sends.
 */
final class FeedPostCallback implements Request.Callback {

	@Override
	public final void onCompleted(Response response) {
		Log.d("Facebook", "PostFeed: " + (response.getGraphObject() != null ? "done" : "failed"));
	}
}
