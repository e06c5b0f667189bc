/*
 * Callbacks for a move/IV test: progress messages, then the final result.
 */
package com.e46.poke.battle;

public interface MoveIvDelegate {
	public void onProgress(String message);
	public void onMoveIvDone(MoveIvResult result);
}
