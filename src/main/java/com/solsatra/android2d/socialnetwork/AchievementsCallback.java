package com.solsatra.android2d.socialnetwork;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the profile's achievements from the "data" entries of a "<userId>/achievements" answer.
 * A failed or malformed answer leaves them as they were.
 */
final class AchievementsCallback implements Request.Callback {

	private UserProfile profile;

	AchievementsCallback(UserProfile profile) {
		this.profile = profile;
	}

	@Override
	public final void onCompleted(Response response) {
		GraphObject graphObject = response.getGraphObject();
		if (graphObject == null) {
			return;
		}
		try {
			JSONArray data = (JSONArray) graphObject.getProperty("data");
			Achievement[] achievements = new Achievement[data.length()];
			for (int i = 0; i < data.length(); i++) {
				JSONObject entry = data.getJSONObject(i).getJSONObject("achievement");
				achievements[i] = new Achievement();
				achievements[i].url = entry.optString("url");
				achievements[i].title = entry.optString("title");
			}
			this.profile.achievements = achievements;
		}
		catch (Exception e) {
		}
	}
}
