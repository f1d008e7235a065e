/*
 * Reads one score from a userId/scores response and stores it where the constructor's index
 * points. An index of -1 updates currentUser; any other value goes to scoreList at that index. A
 * null graph object or null data leaves everything unchanged.
 */
package com.solsatra.android2d.socialnetwork;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScoreCallback implements Request.Callback {
	
	private int targetIndex;

	ScoreCallback(int targetIndex) {
		this.targetIndex = targetIndex;
	}

	@Override
	public final void onCompleted(Response response) {
		GraphObject graphObject = response.getGraphObject();
		if (graphObject != null) {
			SocialNetwork_Facebook.SCORE scores = graphObject.cast(SocialNetwork_Facebook.SCORE.class);
			Object data = scores.getData();
			if (data != null) {
				try {
					// Only the first entry is read; a failed cast, an empty array or a missing
					// score is swallowed and nothing is stored.
					JSONObject entry = ((JSONArray) data).getJSONObject(0);
					int score = entry.getInt("score");

					// -1 means the score belongs to the current user
					if (this.targetIndex == -1) {
						SocialNetwork_Facebook.currentUser.score = score;
					}
					else {
						SocialNetwork_Facebook.scoreList.setScore(this.targetIndex, score);
					}
				}
				catch (Exception e) {
				}
			}
		}
	}
}
