package com.syretec.gamesnchat.chess;

import static org.junit.Assert.*;

import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.javux.proptree.PropTree;

import org.junit.Test;

public class ChessBoardTest
{
	static ChessBoard start() throws SeqMismatchException
	{
		ChessBoard b = new ChessBoard("g1", "anna", true, false);
		b.seatNewPlayer(1, "anna", null);
		b.seatNewPlayer(2, "bert", null);
		b.readyPlayer(1);
		b.readyPlayer(2);
		return b;
	}

	@Test
	public void pawnMovesPassTheTurnAndAnIllegalMoveIsRefused() throws Exception
	{
		ChessBoard b = start();
		assertTrue(b.isFinished());
		assertEquals(1, b.lastMove);

		b.seatPlayer("E2-E4", "anna");
		assertEquals(ChessBoard.OWNER_ONE | ChessBoard.PIECE_PAWN, b.getCell(4, 3) & (ChessBoard.OWNER_MASK | ChessBoard.PIECE_MASK));
		assertEquals(0, b.getCell(4, 1) & ChessBoard.OWNER_MASK);
		assertEquals(2, b.lastMove);

		// a pawn cannot go three squares: the board and the turn stay
		String before = b.encodeBoard(0, 8, false);
		b.seatPlayer("E7-E4", "bert");
		assertEquals(before, b.encodeBoard(0, 8, false));
		assertEquals(2, b.lastMove);

		b.seatPlayer("E7-E5", "bert");
		assertEquals(ChessBoard.OWNER_TWO | ChessBoard.PIECE_PAWN, b.getCell(4, 4) & (ChessBoard.OWNER_MASK | ChessBoard.PIECE_MASK));
		assertEquals(1, b.lastMove);
	}

	@Test
	public void optionsWrittenByLoadAreReadBackBySave()
	{
		ChessOptions o = new ChessOptions(10, 12, 100, 0, 2, 0, true, 3, 1, 2, 3, 0, 0, 0, null);
		PropTree tree = new PropTree();
		o.load(tree);
		ChessOptions back = new ChessOptions();
		back.save(tree);
		assertTrue(back.isSameKind(o));
		assertEquals(12, back.boardHeight);
	}
}
