package com.solsatra.android2d.socialnetwork;

import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;

/**
 * Logs the outcome of a pending Open Graph action posted with publish permission.
 */
final class OpenGraphPostCallback implements Request.Callback {

	@Override
	public final void onCompleted(Response response) {
		Log.d("Facebook", "PostAction: " + (response.getGraphObject() != null ? "done" : "failed"));
	}
}
