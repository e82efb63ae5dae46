/*
 * Pairs an integer score with an ErrorModality, both fixed at construction, and orders pairs by
 * score.
 */
package com.pelnenor.ncheck.dataService.bo.util;

import com.pelnenor.ncheck.dataService.bo.ErrorModality;

public class ScoreWithModality implements Comparable<ScoreWithModality> {

	private final int score;
	private final ErrorModality errorModality;

	public ScoreWithModality(int score, ErrorModality errorModality) {
		this.score = score;
		this.errorModality = errorModality;
	}

	@Override
	public int compareTo(ScoreWithModality o) {
		// Subtracts in reverse so higher scores sort first: with this at 30 and o at 10 the result
		// is 10 minus 30, negative, so 30 comes before 10.
		return o.getScore() - this.score;
	}

	public ErrorModality getErrorModality() {
		return errorModality;
	}

	public int getScore() {
		return score;
	}

}
