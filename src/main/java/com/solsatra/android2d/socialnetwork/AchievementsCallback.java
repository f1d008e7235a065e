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

	AchievementsCallback(UserProfile paramUserProfile) {
		this.profile = paramUserProfile;
	}

	@Override
	public final void onCompleted(Response paramResponse) {
		GraphObject localGraphObject = paramResponse.getGraphObject();
		if (localGraphObject == null) {
			return;
		}
		try {
			JSONArray data = (JSONArray) localGraphObject.getProperty("data");
			Achievement[] achievements = new Achievement[data.length()];
			for (int i = 0; i < data.length(); i++) {
				JSONObject entry = data.getJSONObject(i).getJSONObject("achievement");
				achievements[i] = new Achievement();
				achievements[i].url = entry.optString("url");
				achievements[i].title = entry.optString("title");
			}
			this.profile.achievements = achievements;
		}
		catch (Exception localException) {
			localException.toString();
		}
	}
}
