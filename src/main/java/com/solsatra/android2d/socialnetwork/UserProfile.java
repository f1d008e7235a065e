/*
 * Plain per-user record: strings default to empty rather than null, score to 0, and achievements
 * to null.
 */
package com.solsatra.android2d.socialnetwork;

public class UserProfile
{
	String firstName = "";
	
	String lastName = "";
	
	String email = "";
	
	String link = "";
	
	String userId = "";
	
	String pictureUrl = "";
	
	boolean installed = false;
	
	int score = 0;
	
	Achievement[] achievements = null;
}
