package com.solsatra.android.wrapper;

import android.util.Log;

/**
 * Hands the social glue's events to the game. The game itself is out of the build (see the
 * README), so this stand-in logs each event.
 */
public class SocialEvents
{
	public static void onEvent(int event, String detail) {
		Log.i("SocialEvents", "event " + event + ": " + detail);
	}
}
