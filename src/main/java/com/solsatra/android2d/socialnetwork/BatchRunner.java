package com.solsatra.android2d.socialnetwork;

import android.os.Handler;
import android.os.Looper;

import com.facebook.RequestAsyncTask;
import com.facebook.internal.CacheableRequestBatch;

/**
 * Sends a request batch from the main thread, as soon as it is made.
 */
final class BatchRunner implements Runnable {

	private CacheableRequestBatch batch;

	BatchRunner(CacheableRequestBatch batch) {
		this.batch = batch;
		new Handler(Looper.getMainLooper()).post(this);
	}

	@Override
	public final void run() {
		new RequestAsyncTask(this.batch).execute();
	}
}
