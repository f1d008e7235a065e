/*
 * Acts on a session state change only when the session is OPENED: it sends a background Graph
 * request for "me", and that request's callback copies the answer into a new UserProfile, makes it
 * the current user, then asks for that user's scores and achievements.
 */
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

	@Override
	public final void call(Session session, SessionState state, Exception error) {
		// Opening, closing and failed states are ignored, and so is error.
		if (state != SessionState.OPENED) {
			return;
		}
		Request request = new Request(session, "me", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject graphObject = response.getGraphObject();
				if (graphObject == null) {
					return;
				}
				GraphUser user = graphObject.cast(GraphUser.class);
				UserProfile profile = new UserProfile();
				profile.userId = user.getId();
				profile.firstName = user.getFirstName();
				profile.lastName = user.getLastName();
				profile.link = user.getLink();
				// email has no GraphUser getter, so it is read as a raw property.
				profile.email = (String) user.getProperty("email");
				SocialNetwork_Facebook.currentUser = profile;
				SocialNetwork_Facebook.loadScores(profile.userId, -1);
				SocialNetwork_Facebook.loadAchievements(profile);
			}
		});
		new RequestAsyncTask(request).execute();
	}
}
