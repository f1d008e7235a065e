package com.solsatra.android2d.socialnetwork;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

/**
 * When a session opens, loads the player ("me") into currentUser, then the player's score and
 * achievements.
 */
final class SessionStatusCallback implements Session.StatusCallback {

	SessionStatusCallback(byte paramByte) {
	}

	@Override
	public final void call(Session paramSession, SessionState paramSessionState, Exception paramException) {
		if (paramSessionState != SessionState.OPENED) {
			return;
		}
		Request request = new Request(paramSession, "me", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response paramResponse) {
				GraphObject localGraphObject = paramResponse.getGraphObject();
				if (localGraphObject == null) {
					return;
				}
				GraphUser user = localGraphObject.cast(GraphUser.class);
				UserProfile profile = new UserProfile();
				profile.userId = user.getId();
				profile.firstName = user.getFirstName();
				profile.lastName = user.getLastName();
				profile.link = user.getLink();
				profile.email = (String) user.getProperty("email");
				SocialNetwork_Facebook.currentUser = profile;
				SocialNetwork_Facebook.loadScores(profile.userId, -1);
				SocialNetwork_Facebook.loadAchievements(profile);
			}
		});
		new RequestAsyncTask(request).execute(new Void[0]);
	}
}
