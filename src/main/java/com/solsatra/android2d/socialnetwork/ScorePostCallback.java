package com.solsatra.android2d.socialnetwork;

import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;

/**
 * Logs the outcome of a pending score posted with publish permission.
 */
final class ScorePostCallback implements Request.Callback {

	@Override
	public final void onCompleted(Response response) {
		Log.d("Facebook", "PostScore: " + (response.getGraphObject() != null ? "done" : "failed"));
	}
}
