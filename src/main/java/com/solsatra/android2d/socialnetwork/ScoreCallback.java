package com.solsatra.android2d.socialnetwork;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * targetIndex -1 stores the score on currentUser. Any other value stores it in scoreList at that
 * index.
 */
final class ScoreCallback implements Request.Callback {
	
	private int targetIndex;

	ScoreCallback(int paramInt) {
		this.targetIndex = paramInt;
	}

	@Override
	public final void onCompleted(Response paramResponse) {
		GraphObject localGraphObject1 = paramResponse.getGraphObject();
		if (localGraphObject1 != null) {
			SocialNetwork_Facebook.SCORE localSCORE = localGraphObject1.cast(SocialNetwork_Facebook.SCORE.class);
			Object localObject = localSCORE.getData();
			if (localObject != null) {
				try {
					// Only the first data entry is read. An empty array or a missing score throws,
					// and the exception is caught, so no score changes.
					JSONObject localJSONObject = ((JSONArray) localObject).getJSONObject(0);
					int i = localJSONObject.getInt("score");

					// -1 means the score belongs to the current user
					if (this.targetIndex == -1) {
						SocialNetwork_Facebook.currentUser.score = i;
					}
					else {
						SocialNetwork_Facebook.scoreList.setScore(this.targetIndex, i);
					}
				}
				catch (Exception localException) {
					localException.toString();
				}
			}
		}
	}
}
