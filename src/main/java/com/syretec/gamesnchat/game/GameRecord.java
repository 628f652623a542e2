/*
 * Plain holder that pairs a game id and title with its GameState.
 */
package com.syretec.gamesnchat.game;

public class GameRecord {
	public String gameId;
	public String title;
	public GameState state;

}
