package com.solsatra.android2d.socialnetwork;

import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Hands a post-to-wall dialog's outcome to onPostToWallComplete.
 */
final class DialogCallback implements FacebookDialog.Callback {

	@Override
	public final void onComplete(FacebookDialog.PendingCall paramPendingCall, Bundle paramBundle) {
		SocialNetwork_Facebook.onPostToWallComplete(null, paramBundle);
	}

	@Override
	public final void onError(FacebookDialog.PendingCall paramPendingCall, Exception paramException, Bundle paramBundle) {
		SocialNetwork_Facebook.onPostToWallComplete(paramException, paramBundle);
	}
}
