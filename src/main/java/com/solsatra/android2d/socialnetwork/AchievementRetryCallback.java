package com.solsatra.android2d.socialnetwork;

import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;

/**
 * Logs the outcome of a pending achievement posted after the permission request failed.
 */
final class AchievementRetryCallback implements Request.Callback {

	@Override
	public final void onCompleted(Response response) {
		Log.d("Facebook", "PostAchievement: retry: " + (response.getGraphObject() != null ? "done" : "failed"));
	}
}
