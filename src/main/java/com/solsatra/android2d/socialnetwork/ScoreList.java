package com.solsatra.android2d.socialnetwork;

import java.util.ArrayList;

/**
 * Scores of the players of type T, by their index. Indexes not set yet hold 0.
 */
final class ScoreList<T>
{
	private final ArrayList<Integer> scores = new ArrayList<Integer>();

	void setScore(int index, int score) {
		while (scores.size() <= index) {
			scores.add(0);
		}
		scores.set(index, score);
	}
}
