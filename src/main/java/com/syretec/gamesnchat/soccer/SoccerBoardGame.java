/*
 * Keeps the board as a grid of edges between lattice points, moves a ball along those edges and
 * picks the next seat through the base-class turn calls. notifyChanged builds the field from the
 * current SoccerSettings, drawing the outer walls, goal mouths and cut corners with four-way
 * mirroring. makeMove then draws one edge per step, and a step that lands on a point with an
 * earlier edge keeps the turn. Each move is logged as one letter, which receiveMove and loadBoard
 * decode back into a seat and a direction.
 */
package com.syretec.gamesnchat.soccer;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.javux.proptree.PropTree;

/**
 * Board state and move rules of the soccer game.
 */

public class SoccerBoardGame extends TableGame
{
	public static final int FIRST_SIDE = 1;

	static final int DIR_S=0;
	static final int DIR_SE=1;
	static final int DIR_E=2;
	static final int DIR_NE=3;
	static final int DIR_N=4;
	static final int DIR_NW=5;
	static final int DIR_W=6;
	static final int DIR_SW=7;
	
	/**
	 * Reflects a direction across a vertical axis (x to -x), e.g. SE(1) becomes SW(7) while N
	 * stays N.
	 */
	final static int DIR_SE_MIRROR[]= {0,7,6,5,4,3,2,1};
	
	/**
	 * Step per direction with y growing downward, so S is (0,+1) and NE is (+1,-1).
	 */
	static int DIR_DX[]={0,1,1,1,0,-1,-1,-1};
	static int DIR_DY[]={1,1,0,-1,-1,-1,0,1};

	/**
	 * Reflects a direction across a horizontal axis (y to -y): S(0) becomes N(4), SE(1) becomes
	 * NE(3), and E and W stay.
	 */
	final static int OPPOSITE_DIR_B[]={4,3,2,1,0,7,6,5};
	SoccerSettings settings;
	
	int width;
	int height;
	/**
	 * cells[x][y][d] holds the edge leaving point (x,y) in direction d, for S, SE, E and NE only;
	 * the other four directions are the same edges seen from the neighbouring point.
	 */
	int[][][] cells;
	public static final int CELL_EMPTY=0;
	public static final int CELL_P1=1;
	public static final int CELL_P2=2;
	public static final int CELL_WALL=3;
	public static final int CELL_X=4;
	
	/**
	 * The low four bits hold the owner, one of the CELL_ values; bit 0x10 marks an edge drawn
	 * during the current turn.
	 */
	public static final int OWNER_MASK=0xf;
	public static final int HIGHLIGHT_FLAG=0x10;
	public static final int CELL_MASK=0xf;
	

	int ballX;
	int ballY;

	/**
	 * Holds letters not yet drained by getMoveText; fullMoveLog keeps every letter since the board
	 * was last rebuilt.
	 */
	StringBuffer moveLog = new StringBuffer();
	
	protected StringBuffer fullMoveLog = new StringBuffer();
	
	public SoccerBoardGame(String playerA, String playerB, boolean sk1, boolean sk2)
	{
		super(2, playerA, playerB, sk1, sk2);
		settings = (SoccerSettings)SoccerSettings.DEFAULT.copy();
		// Builds the empty board and places the ball before any move is made.
		notifyChanged();
	}
	

	protected void beginPlay()
	{
		super.beginPlay();
		// Drops any letters still pending from before play began.
		moveLog.setLength(0);
	}

	public GameState saveState()
	{
		return settings;
	}
	

	protected void applyState(GameState option)
	{
		settings = (SoccerSettings)option;
	}

	/**
	 * Sets an edge and its three reflections; x mirrors about boardWidth/2 and y about
	 * (boardHeight+2)/2, the same point where notifyChanged puts the ball.
	 */
	private void setMirrored(int posX, int posY, int dir, int state) {
		setCell(posX,posY,dir,state,false);
		setCell(settings.boardWidth-posX,posY,DIR_SE_MIRROR[dir],state,false);
		setCell(posX,settings.boardHeight+2-posY,OPPOSITE_DIR_B[dir],state,false);
		setCell(settings.boardWidth-posX,settings.boardHeight+2-posY,OPPOSITE_DIR_B[DIR_SE_MIRROR[dir]],state,false);
	}
	
	/**
	 * Rewrites N, NW, W and SW into the stored direction from the other endpoint, e.g. W from
	 * (3,5) becomes E from (2,5); writes that fall outside the grid are dropped.
	 */
	void setCell(int posX, int posY, int dir, int state, boolean premove) {
		if (dir==DIR_N) {
			dir=DIR_S;
			posY--;
		} else if (dir==DIR_NW) {
			dir=DIR_SE;
			posX--;
			posY--;
		} else if (dir==DIR_W) {
			dir=DIR_E;
			posX--;
		} else if (dir==DIR_SW) {
			dir=DIR_NE;
			posX--;
			posY++;
		}
		if (posX<0 || posY<0 || posX>=width || posY>=height) return; 
		cells[posX][posY][dir]=state;
		if (premove) cells[posX][posY][dir]|=HIGHLIGHT_FLAG;
	}
	int getCell(int posX, int posY, int dir) {
		if (dir==DIR_N) {
			dir=DIR_S;
			posY--;
		} else if (dir==DIR_NW) {
			dir=DIR_SE;
			posX--;
			posY--;
		} else if (dir==DIR_W) {
			dir=DIR_E;
			posX--;
		} else if (dir==DIR_SW) {
			dir=DIR_NE;
			posX--;
			posY++;
		}
		// Anything outside the grid reads as a wall, so a point in column width sees walls on S,
		// SE, E and NE without any of them being stored.
		if (posX<0 || posY<0 || posX>=width || posY>=height) return CELL_WALL;
		return cells[posX][posY][dir]; 
	}
	int getCellOwner(int posX, int posY, int dir) {
		return getCell(posX, posY, dir)&OWNER_MASK; 
	}
	public boolean isCellHighlighted(int posX, int posY, int dir) {
		return (getCell(posX, posY, dir)&HIGHLIGHT_FLAG)!=0; 
	}
	

	/**
	 * 
	 * @param owner the owner of the state to clean
	 */
	private void clearState(int owner) {
		for(int is=0;is<width;is++) 
			for(int js=0;js<height;js++) 
				for (int v=0;v<4;v++)
					if ((cells[is][js][v]&OWNER_MASK)==owner)
						cells[is][js][v]&=OWNER_MASK;
	}
	
	public boolean isFreeDirection(int dir) {
		return getCellOwner(ballX, ballY, dir)==CELL_EMPTY;  
	}
	private void doMove(int dir, int seat) {
		setCell(ballX, ballY, dir, seat, true);
		ballX+=DIR_DX[dir];
		ballY+=DIR_DY[dir];
	}
	
	public void makeMove(int dir, int seat)
	{
		doMove(dir,seat);
		// ball reached an end row
		if (ballY==0) {
			// Row 0 gives the turn to seat 2 and the last row to seat 1; returning here skips the
			// bounce and blocked checks.
			startSeatTurn(2);
			return;
		} else if (ballY==height-1) {
			startSeatTurn(FIRST_SIDE);
			return;
		}
		// The edge just drawn already counts as one trail, so the turn passes only when the new
		// point had no earlier player edge or wall; landing beside one lets the same seat move
		// again.
		if (!hasMultipleTrails()) advanceSeat();
		// When all eight edges are used or blocked, the turn goes to the other seat; XOR with 3
		// swaps 1 and 2.
		if (!hasFreeNeighbor()) startSeatTurn(lastMove^3);
		markDirty(HIGHLIGHT_FLAG);
	}
	

	/**
	 * CELL_X edges count neither here nor as free in hasFreeNeighbor, so they block a step without
	 * allowing a bounce.
	 */
	private boolean hasMultipleTrails() {
		int trails=0;
		for (int d=0;d<8;d++) {
			int owner=getCellOwner(ballX, ballY, d); 
			if (owner==CELL_P1 || owner==CELL_P2 || owner==CELL_WALL) trails++;
			if (trails>1) return true;
		}
		return false;
	}

	private boolean hasFreeNeighbor() {
		for (int d=0;d<8;d++)
			if (getCellOwner(ballX, ballY, d)==CELL_EMPTY) return true;
		return false;
	}
	

	protected void advanceSeat() {
		super.advanceSeat();
		// Once the base class has moved the turn on, the highlight bits on lastMove's edges are
		// cleared.
		clearState(lastMove);
	}
	
	protected void notifyChanged() {
		fullMoveLog.setLength(0);
		width=settings.boardWidth;
		// Points run from row 0 to boardHeight+2; rows 0 and height-1 lie beyond the walled rows 1
		// and height-2, and makeMove treats reaching them as an end.
		height=settings.boardHeight+3;
		
		ballX=width/2;
		ballY=height/2;
		
		cells=new int[width][height][4];
		
		int x,y;
		for (y=0;y<height-1;y++) 
			setCell(0,y,DIR_S,CELL_WALL,false);
		// Worked example with the defaults (width 8, goal 20): goalSlots 2 gives goalAt 4, and the
		// loop walls row 1 from x=0 to x=3 and, mirrored, from x=5 to x=8, with the upward edges
		// outside the mouth, so only points 3 to 5 lead out.
		int goalAt=width/2-(settings.goalSlots/2-1);
		
		for (x=0;x<goalAt-1;x++) {
			setMirrored(x,1,DIR_E,CELL_WALL);
			setMirrored(x,1,DIR_NE,CELL_WALL);
			setMirrored(x+1,1,DIR_N,CELL_WALL);
			setMirrored(x+1,1,DIR_NW,CELL_WALL);
		}
		// These two loops wall off a triangular corner of cornerSize steps at all four corners and
		// add CELL_X edges along it; with cornerSize 0 neither loop runs.
		for (x=0;x<settings.cornerSize-1;x++) 
			for (y=x;y<settings.cornerSize-1;y++) {
				setMirrored(0+x,-1+settings.cornerSize-y,1,CELL_WALL);
				setMirrored(1+x,-1+settings.cornerSize-y,0,CELL_WALL);
				setMirrored(0+x,0+settings.cornerSize-y,2,CELL_WALL);
				setMirrored(1+x,-1+settings.cornerSize-y,7,CELL_WALL);
			}
		for (x=0;x<settings.cornerSize;x++) {
			setMirrored(0+x,0+settings.cornerSize-x,1,CELL_X);
			setMirrored(1+x,0+settings.cornerSize-x,7,CELL_WALL);
		}
		// Goal widths ending in .8 add one more NE wall at the post, while those ending in .2 put
		// CELL_X edges there and reopen its N edge; a remainder of 0 needs nothing more.
		if (settings.goalRemainder==8) {
			//extra 2
			setMirrored(goalAt-1,1,DIR_NE,CELL_WALL);
		} else if (settings.goalRemainder==2) {
			//less 2
			setMirrored(goalAt-1,1,DIR_W,CELL_X);
			setMirrored(goalAt-1,1,DIR_NW,CELL_X);
			setMirrored(goalAt-1,1,DIR_N,CELL_EMPTY);
		}
	}

	public void playMove(int dir)
	{
		makeMove(dir, currentSeat);
		// Seat 1 moves encode as 'a' to 'h' and seat 2 moves as 'i' to 'p', e.g. seat 2 going E
		// (2) is 'a'+10 = 'k'.
		char c=(char)('a'+dir+(currentSeat==2? 8: 0));
		moveLog.append(c);
		fullMoveLog.append(c);
	}
	
	public String getMoveText() 
	{
		String out = moveLog.toString();
		moveLog.setLength(0);
		return out;
	}
	

	public void receiveMove(String type, String person)
		throws SeqMismatchException {
		if (type.length()<1) throw new SeqMismatchException();
		char ch=type.charAt(0);
		// Reverses the encoding: 'k' gives i=10, so seat 2 and dir 2; letters from 'q' onward give
		// seat 3 and are rejected.
		int i=ch-'a';
		int seat=i/8+1;
		int dir=i%8;
		if (seat<1 || seat>2) throw new SeqMismatchException();
		makeMove(dir, seat);
		fullMoveLog.append(ch);
		// Spectators also collect received letters in moveLog, to be drained by getMoveText.
		if (isSpectator()) moveLog.append(ch);
  	}

	/**
	 * Rebuilds the board from a stored move log.
	 */
	protected void loadBoard(PropTree node) throws SeqMismatchException
	{
		notifyChanged();
		String log= node.getString();
		fullMoveLog.setLength(0);
		fullMoveLog.append(log);
		// The replay uses doMove only, so no turn changes or end-row checks run; each change of
		// seat clears that seat's earlier highlights, and starting from 2 makes an opening seat-1
		// move clear seat 1.
		int prev=2;
		SoccerBoardGame board=this;
		for (int i = 0; i < fullMoveLog.length(); i++)
		{
			int ch=fullMoveLog.charAt(i)-'a';
			int seat=ch/8+1;
			int dir=ch%8;
			if (seat<1 || seat>2) throw new SeqMismatchException();
			if (seat!=prev) board.clearState(seat);
			board.doMove(dir,seat);
			prev=seat;
		}
		// After the replay, the edges of lastMove lose their highlight when it is the seat other
		// than the final mover.
		if (board.lastMove==(prev^3)) board.clearState(board.lastMove);
	}
	

}
