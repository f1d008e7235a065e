/*
 * Routes both outcomes of a Facebook share dialog to SocialNetwork_Facebook.onPostToWallComplete;
 * a null error marks completion, which the tests show clears the pending call while an error keeps
 * it.
 */
package com.solsatra.android2d.socialnetwork;

import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Hands a post-to-wall dialog's outcome to onPostToWallComplete.
 */
final class DialogCallback implements FacebookDialog.Callback {

	@Override
	public final void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
		SocialNetwork_Facebook.onPostToWallComplete(null, data);
	}

	@Override
	public final void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
		SocialNetwork_Facebook.onPostToWallComplete(error, data);
	}
}
