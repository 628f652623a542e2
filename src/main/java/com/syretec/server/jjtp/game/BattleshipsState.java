package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.battleships.BattleshipsGame2;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.javux.proptree.PropTree;

import java.text.StringCharacterIterator;

/**
 * Used on server to keep state of current Battleships game.
 */
public class BattleshipsState extends BattleshipsGame2 implements
	PropTreeWritable
{
	/**
	 * Set when the current move hit an enemy ship.
	 */
	private boolean capturePending;

	/**
	 * Create new Battleships state.
	 * @param p1 player 1 name
	 * @param p2 player 2 name
	 * @param blitz blitz settings
	 */
	public BattleshipsState(String p1, String p2, boolean blitz)
	{
		super(p1, p2, blitz, true);
		}

	/**
	 * Check whether ship cell is concealed.
	 * @param x column
	 * @param y row
	 * @param type type of player, (owner of ships)
	 * @return true if the cell is marked or has no revealed flag
	 */
	private boolean isConcealed(int x, int y, int type)
	{
		// 0x8000000 is the flag markSunkShips writes as 134217728 on every cell of a ship that was
		// hit.
		return isCellMarked(x, y, type) || (getCellValue(x, y, type)
			&0x8000000)==0;
		}

	/**
	 * Check whether cell is marked.
	 * @param x column
	 * @param y row
	 * @param type type of player
	 * @return true if the cell carries the mark flag
	 */
	public boolean isMarked(int x, int y, int type)
		{ return (getCellValue(x, y, type)&0x20000000)!=0; }

	/**
	 * Open means inside the board and not yet shot on that player's board.
	 */
	private boolean isOpenAt(int x, int y, int type)
		{ return !isOutOfBounds(x, y) && !isCellShot(x, y, type); }

	/**
	 * Mark and update sunk ship.
	 */
	private void markSunkShips()
	{
		for (int type=1; type<=2; type++)
			for (int x=0; x<board.boardWidth; x++)
			{
			for (int y=0; y<board.boardHeight; y++)
				{
				// Only the first cell of each unmarked ship is processed. Ship cell types are 49
				// or more.
				if (isCellMarked(x, y, type)) continue;
				if (getCellType(x, y, type)<49) continue;
				if (getShipOffset(x, y, type)!=0) continue;

				int direction=getCellDirection(x, y, type);
				int length=getShipLength(x, y, type);
				boolean destroyed=true;
				boolean anyShot=false;
				for (int i=0; i<length; i++)
				{
				// A ship runs backwards from its first cell: cell i is at x-i*dx, y-i*dy.
				if (isCellShot(x-i*DIR_DX[direction], y-i*DIR_DY[direction], type))
					anyShot=true;
				else
					destroyed=false;
				}

				// With adjacency rule 0 the ship counts only when no open
				// cell is left beside it
				if (destroyed && board.displayHints==0 && 
					(
					 isOpenAt(x-length*DIR_DX[direction], 
						y-length*DIR_DY[direction], type)||
					 isOpenAt(x+DIR_DX[direction], y+DIR_DY[direction],
							type) ||
					 length==1 && (
						isOpenAt(x-DIR_DY[direction], 
							y-DIR_DX[direction], type)||
						isOpenAt(x+DIR_DY[direction], 
							y+DIR_DX[direction], type))
					)
					)
					{
					destroyed=false;
					}

				// Mark destroyed ship
				if (destroyed)
					for (int i=0; i<length; i++)
						{
						setCellSelected(x-i*DIR_DX[direction], 
							y-i*DIR_DY[direction], type);
						// 67108864 is 0x4000000.
						writeCell(x-i*DIR_DX[direction], 
							y-i*DIR_DY[direction], type,
							67108864, 0, 0, 0);
						}
			
				// Flag every cell of a ship that was hit
				if (anyShot)
					for (int i=0; i<length; i++)
						writeCell(x-i*DIR_DX[direction], 
							y-i*DIR_DY[direction], type,
							134217728, 0, 0, 0);
				}
			}
		}

	/**
	 * Make all ships move.
	 */
	private void stepAllShips()
	{
		// The hundreds mark double stepping and the remainder gives the rounds. 102 runs two
		// rounds for both players; 3 runs three rounds for lastMove only.
		boolean _double=board.torpedoes>=100;
		int iterations=board.torpedoes%100;
		for (int i=0; i<iterations; i++)
			{
			stepShips(lastMove);
			if (_double) stepShips(lastMove^3);
			}
		}

	/**
	 * Make ships of specific move walk.
	 * @param player color for walking ship
	 */
	private void stepShips(int player)
	{
		int enemy=player^3;
		for (int x=0; x<board.boardWidth; x++)
			for (int y=0; y<board.boardHeight; y++)
			{
			int turnValue=getCellTurn(x, y, player);
			if (turnValue>1)
				{
				// A turn of 31, set by armTarget, wraps to 2. The reach is turnValue-1, so the
				// steps go 1, 2, 3 cells out. The turn drops to 0 off the board, or on enemy water
				// or a cell type of 16 or more.
				turnValue=turnValue==31? 2 : turnValue+1;
				int direction=getCellDirection(x, y, player);
				int nx=x+(turnValue-1)*DIR_DX[direction];
				int ny=y+(turnValue-1)*DIR_DY[direction];
				if (isOutOfBounds(nx, ny))
					turnValue=0;
				else
					{
					if (!isCellShot(nx, ny, enemy))
						revealCell(nx, ny, enemy, false);
					int cellType=getCellType(nx, ny, enemy);
					if (cellType>=16 || cellType==2)
						turnValue=0;
					}
				setCellTurn(x, y, player, turnValue);
				// 536870912 is 0x20000000, the flag isMarked tests.
				writeCell(x, y, player, 536870912, 0, 0, 0);
				}
			}
		}

	/**
	 * Reveal cell on board.
	 * @param x column to reveal
	 * @param y row to reveal
	 * @param type if player to reveal on
	 * @param capture true if force capture on.
	 */
	protected void revealCell(int x, int y, int type, boolean capture)
	{
		int cellType=getCellType(x, y, type);
		if (cellType==2)
			revealWater(x, y, type);
		else
			{
			// A capture needs a ship cell on the other side's board, plus captureRule 1 or a
			// forced capture from direct fire. It lets the mover keep the turn.
			if (type!=lastMove && cellType>=49 && 
				(board.repeatHit==1 || capture)) capturePending=true;
			setCellShot(x, y, type);
			setCellSelected(x, y, type);
			}
		}

	/**
	 * Reveal water cell to other player.
	 * @param x column to reveal
	 * @param y row to reveal
	 * @param type if player to reveal on
	 */
	private void revealWater(int x, int y, int type)
	{
		// The cell is marked shot before recursing, so the flood fill cannot revisit it. The same
		// cell on the enemy board is revealed too.
		setCellShot(x, y, type);
		setCellSelected(x, y, type);

		int enemy=type^3;
		if (!isCellShot(x, y, enemy))
			revealCell(x, y, enemy, false);
		for (int i=0; i<4; i++)
			{
			int nx=x+DIR_DX[i];
			int ny=y+DIR_DY[i];
			if (!isCellShot(nx, ny, type) &&
				getCellType(nx, ny, type)==2)
				revealWater(nx, ny, type);
			}
		}

	private void fireShot(int x, int y, int type) throws
		SeqMismatchException
		{ revealCell(x, y, type, true); }

	private void armTarget(int x, int y, int type) throws
		SeqMismatchException
	{
		// Arming needs stepping on and a turn of exactly 1. A value of 31 starts the next step at
		// 2.
		if (board.torpedoes==0 || getCellTurn(x, y, type)!=1)
			throw new SeqMismatchException();
		setCellTurn(x, y, type, 31);
		}

	/**
	 * Shift whole ship.
	 * @param x position to shift
	 * @param y position to shift
	 * @param type player
	 * @param rotation 1 to shift left, 3 to shift right
	 * @throws SeqMismatchException ship can not be shifted
	 */
	private void shiftFleet(int x, int y, int type, int rotation) throws
		SeqMismatchException
	{
		// Retrieve ship data.
		int enemy=type^3;
		int st=getCellType(x, y, type);
		int offset=getShipOffset(x, y, type);
		int len=getShipLength(x, y, type);
		int direction=getCellDirection(x, y, type);

		// Only ships longer than 2 may shift, starting from their first cell
		if (!board.volleys || st<49  || len<=2 || offset!=0)
			throw new SeqMismatchException();

		// Retrieve initial positions.
		int sx=x+offset*DIR_DX[direction];
		int sy=y+offset*DIR_DY[direction];
		int dx=sx+DIR_DX[(direction+rotation)%4];
		int dy=sy+DIR_DY[(direction+rotation)%4];

		// Shoot the enemy board beside every unhit ship cell
		for (int i=0; i<len; i++)
			{
			if (!isCellShot(sx, sy, type))
				revealCell(dx, dy, enemy, false);
			dx-=DIR_DX[direction];
			dy-=DIR_DY[direction];
			sx-=DIR_DX[direction];
			sy-=DIR_DY[direction];
			}
		}

	/**
	 * Apply board setting to specific cell.
	 * @param x column
	 * @param y row
	 * @param player (1..2)
	 * @param type cell command character
	 * @param details iterator over the remaining move text
	 * @param originType player sending the event or 0 if server.
	 */
	protected void decodeCell(int x, int y, int player, char type,
		StringCharacterIterator details, int originType) throws
		SeqMismatchException
	{
		if (originType==0) super.decodeCell(x, y, player, type,
			details, originType);
		else if (isSetupPhase())
			{
			// During setup, commands on the other player's board are ignored without error.
			if (player!=originType) return;
			if (type=='M')
				placeShip(x, y, player, 0, 0);
			else if (type=='S')
				{
				int direction=0;
				int offset=0;
				// An optional offset 0-3 may be followed by an optional direction 0-7. Any other
				// character is pushed back, so "S25" gives offset 2 and direction 5.
				char c=details.next();
				if (c>='0' && c<='3')
					{
					offset=c-'0';
					c=details.next();
					if (c>='0' && c<='7')
						direction=c-'0';
					else
						details.previous();
					}
				else
					details.previous();
				placeShip(x, y, player, offset, direction);
				}
			}
		else
			{
			// In play only F, T, L and R are accepted; anything else rejects the move.
			if (type=='F')
				fireShot(x, y, player);
			else if (type=='T')
				armTarget(x, y, player);
			else if (type=='L')
				shiftFleet(x, y, player, 1);
			else if (type=='R')
				shiftFleet(x, y, player, 3);
			else
				throw new SeqMismatchException();
			}
		}

	/**
	 * Make player sit down into the game.
	 * @param partial partial move data
	 * @param player username making the move
	 * @throws SeqMismatchException move not valid
	 */
	public void receiveMove(String partial, String player) throws
		SeqMismatchException
	{
		int type=findPlayerIndex(player);
		if (type==0) throw new SeqMismatchException();

		if (isSetupPhase())
			{
			// The template is copied each submission, so a resent setup lays the whole fleet again
			// without changing the template.
			fleetCounts=(int[])board.shipCounts.clone();
			remainingMines=board.mines;
			parseState(partial, type);
			players[type-1].ready=true;
			if (players[0].ready && players[1].ready)
				{
				lastMove=1;
				updateClocks();
				}
			}
		else
			{
			if (type!=lastMove) throw new SeqMismatchException();
			// The order is to clear flags, parse, step ships, pass the turn unless a capture
			// happened, then mark sunk ships and check the fleets.
			capturePending=false;
			clearCellFlags();
			parseState(partial, type);
			stepAllShips();
			if (board.repeatHit==0 || !capturePending)
				advanceSeat();
			markSunkShips();
			checkFleetComplete();
			}
		}

	public String getDetailText()
		{ return getMoveText(); }

	/**
	 * Encode the public view of the boards and clear the cell flags.
	 * @return encoded boards, with the player to move during play
	 */
	public String getMoveText()
	{
		// This clears the flags, so call it after the per-player encodes.
		String s=encodeBoard(false, false, 0, 0);
		clearCellFlags();
		if (isPlayPhase())
			s=s+';'+lastMove;
		return s;
		}

	public String encodeForPlayer(int type)
	{
		String retVal=encodeBoard(false, false, 0, type);
		if (isPlayPhase())
			retVal=retVal+';'+lastMove;
		return retVal;
		}

	public String encodeBoard(boolean lay, boolean clear, int defPlayer,
		int hideType)
	{
		StringBuffer sb=new StringBuffer();
		for (int player=1; player<=2; player++)
			{
			int empty=0;
			// A board is hidden unless clear is set, it belongs to defPlayer, or the game has a
			// result.
			boolean hide=!clear && player!=defPlayer && !isResult() ;
			for (int y=0; y<board.boardHeight; y++)
				for (int x=0; x<board.boardWidth; x++)
				{
				// A ship longer than one shows only its first cell while concealed. Other cells
				// appear once revealed.
				if ((!hide && (isCellShot(x, y, player) || 
					getCellType(x, y, player)!=0) || 
					(lay && isCellShot(x, y, player)) ||  
					(isCellSelected(x, y, player)) || 
					(player==hideType && isMarked(x, y, player)))
					&& 
					(
					getShipLength(x, y, player)<2 || 
					getShipOffset(x, y, player)==0 || 
					!isConcealed(x, y, player)
					)
					)
					{
					int currentChar=0;
					empty=appendBase26(sb, empty);
					int ct=getCellType(x, y, player);
					if (ct==2) 
						sb.append(isCellShot(x, y, player)? 'B' : 'M');
					else if (ct>=49)
						{
						boolean first=getShipLength(x, y, player)>=1 && 
							getShipOffset(x, y, player)==0 &&
							isConcealed(x, y, player);
						if (first)
							sb.append('H');
						else if (!hide || board.displayHints==3 || 
							isCellMarked(x, y, player))
							{
							if (ct==52) sb.append('D');
							else if (ct==49) sb.append('E');
							else if (ct==50) sb.append('F');
							else sb.append('G');
							}
						else sb.append('C');
						// Unshot cells use letters shifted by 11
						if (!isCellShot(x, y, player)) 
							sb.setCharAt(sb.length()-1, 
							(char)(sb.charAt(sb.length()-1)+11));
						
						if (first)
							{
							// The first cell carries the direction and then the length.
							sb.append(getCellDirection(x, y, player));
							sb.append(getShipLength(x, y, player));
							}
						else
							{
							if ((board.displayHints>=2 ||
								!hide ||
								isCellMarked(x, y, player)))
								sb.append(getCellDirection(x, y, player));
							}
						if ((!hide || player==hideType) && ct==49 &&
							board.torpedoes!=0)
							{
							int turnValue=getCellTurn(x, y, player);
							if (turnValue!=1)
								{
								// Moving ships add T and the turn value when stepping is on.
								sb.append('T');
								sb.append(turnValue);
								}
							}
						}
					else 
						sb.append('A');
					}
				else
					empty++;
				}
			// ';' separates the two boards.
			if (player==1) sb.append(';');
			}
		return sb.toString();
		}

	/**
	 * Spectators get both boards unhidden; a player sees only their own board in full.
	 */
	public void writeState(PropTree pt, boolean spec, int type)
		{ pt.setString(encodeBoard(true, spec, type, 0)); 	}
	}
