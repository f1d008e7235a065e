package com.solsatra.android2d.socialnetwork;

import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;

/**
 * Logs the outcome of a pending Open Graph action posted after the permission request failed.
 */
final class OpenGraphRetryCallback implements Request.Callback {

	@Override
	public final void onCompleted(Response response) {
		Log.d("Facebook", "PostAction: retry: " + (response.getGraphObject() != null ? "done" : "failed"));
	}
}
