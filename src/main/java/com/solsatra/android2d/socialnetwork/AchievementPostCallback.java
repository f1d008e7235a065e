package com.solsatra.android2d.socialnetwork;

import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;

/**
 * Logs the outcome of a pending achievement posted with publish permission.
 */
final class AchievementPostCallback implements Request.Callback {

	@Override
	public final void onCompleted(Response response) {
		Log.d("Facebook", "PostAchievement: " + (response.getGraphObject() != null ? "done" : "failed"));
	}
}
