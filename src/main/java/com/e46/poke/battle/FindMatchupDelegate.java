/*
 * Callbacks for a matchup search: progress messages, then the final result.
 */
package com.e46.poke.battle;

public interface FindMatchupDelegate {
	public void onProgress(String message);
	public void onFindMatchupDone(SimpleMatchupResult result);
}
