/*
 * Abstract game state that subclasses load from and save to a PropTree; copy builds a fresh
 * instance through createInstance.
 */
package com.syretec.gamesnchat.game;

import com.syretec.javux.proptree.PropTree;

public abstract class GameState {
	public String gameId;

	public abstract void load(PropTree propTree);

	public abstract void save(PropTree propTree);

	protected abstract boolean isSameKind(GameState obj);

	public abstract GameState createEmpty();

	public abstract int getStatus();

	protected abstract GameState createInstance();

	public GameState copy() {
		GameState copy = createInstance();
		// Only gameId is carried over here; every other field keeps whatever createInstance gives
		// it.
		copy.gameId = gameId;
		return copy;
	}

	public abstract void reset();

}
