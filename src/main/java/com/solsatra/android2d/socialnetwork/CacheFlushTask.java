package com.solsatra.android2d.socialnetwork;

import com.solsatra.android.wrapper.AppWrapper;

/**
 * Saves the file offset and length tables under the names onStart loads them from.
 */
final class CacheFlushTask implements Runnable {

	@Override
	public final void run() {
		synchronized (SocialNetwork_Facebook.lock) {
			AppWrapper.saveTable("FileOfOffsets", SocialNetwork_Facebook.fileOffsets);
			AppWrapper.saveTable("FileOfLengths", SocialNetwork_Facebook.fileLengths);
		}
	}
}
