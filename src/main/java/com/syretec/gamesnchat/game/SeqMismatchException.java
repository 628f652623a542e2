/*
 * Checked signal, thrown and caught inside GameMessageHandler.handlePacket, that triggers a
 * game-state request.
 */
package com.syretec.gamesnchat.game;

public class SeqMismatchException extends java.lang.Exception {
}
