package com.solsatra.android2d.socialnetwork;

/**
 * One achievement the player has earned. url names it in posts, title is its text; both start
 * empty.
 */
final class Achievement
{
	String url = "";

	String title = "";
}
