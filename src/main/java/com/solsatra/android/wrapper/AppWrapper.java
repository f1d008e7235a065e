/*
 * The launcher activity doubles as the app's holder of its Activity and application Context, both
 * set in onCreate, and of saved string-to-int tables kept in private SharedPreferences through
 * that Context. Each lifecycle callback runs the framework's version first and then the Facebook
 * glue's method of the same name, so the glue sees the activity already created, started or
 * resumed.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.solsatra.android2d.socialnetwork.SocialNetwork_Facebook;

import java.util.Hashtable;
import java.util.Map;

/**
 * The launcher activity. It registers itself for getActivity() and getContext(), and hands each
 * of its lifecycle calls to the Facebook glue.
 */
public class AppWrapper extends Activity
{
	/**
	 * Null until the first onCreate; each later create overwrites it.
	 */
	private static Activity activity = null;
	private static Context context = null;

	public static Activity getActivity() {
		return activity;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * The table saved under this name, or an empty one when none was saved.
	 */
	public static Hashtable<String, Integer> loadTable(String name) {
		Hashtable<String, Integer> table = new Hashtable<String, Integer>();
		for (Map.Entry<String, ?> entry : context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
			// Every value in that preferences file must be an Integer, or this cast throws.
			table.put(entry.getKey(), (Integer) entry.getValue());
		}
		return table;
	}

	/**
	 * Replaces the table saved under this name.
	 */
	public static void saveTable(String name, Hashtable<String, Integer> table) {
		// clear() drops keys no longer in the table; commit applies it before the puts.
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear();
		for (Map.Entry<String, Integer> entry : table.entrySet()) {
			editor.putInt(entry.getKey(), entry.getValue());
		}
		// commit writes at once; its success flag is ignored.
		editor.commit();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		activity = this;
		// Set before any glue call, since loadTable and saveTable read it.
		context = getApplicationContext();
		SocialNetwork_Facebook.onCreate(bundle);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SocialNetwork_Facebook.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SocialNetwork_Facebook.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SocialNetwork_Facebook.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SocialNetwork_Facebook.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SocialNetwork_Facebook.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		SocialNetwork_Facebook.onSaveInstanceState(bundle);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SocialNetwork_Facebook.onActivityResult(requestCode, resultCode, data);
	}
}
