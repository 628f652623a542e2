/*
 * Draws a Reversi board, square or hexagonal, and turns mouse input into moves on the shown
 * ReversiGame. measure() gives the grid size in cells, layoutCells() turns the panel size into a
 * cell size, centring margins and a drawing origin, and wingPaint() and toBoardCell() both work
 * from that origin and cell size. Rows are counted upward from the bottom edge, so y pixel values
 * fall as the row number rises. A press on a cell that the engine reports as a hint plays it
 * through the game, and pointer moves switch to a crosshair over hint cells.
 */
package com.syretec.gamesnchat.reversi;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingSkin;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class ReversiBoardPanel extends GameBoardComponent {

	private Cursor		crosshairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	private Cursor 		defaultCursor = Cursor.getDefaultCursor();
	/**
	 * cellHeight is one row's pixel height; originX/originY are the x of column 0's left edge and
	 * the y of row 0's bottom edge, as rows are drawn upward.
	 */
	int		cellHeight;
	private int		originX, originY;
	/**
	 * Board cell last under the pointer, so moves within one cell skip the hint lookup and cursor
	 * change.
	 */
	private Point		lastMousePoint;
	private ReversiGame	game;
	private WingImage	player1Image;
	private WingImage	player2Image;
	private WingImage	add1Image;
	private WingImage	add2Image;
	private Color		fieldColor;


	public ReversiBoardPanel(ReversiGame game) {
		super("reversi.javugame.board", 32);
		this.game = game;
	}

	public void loadSkin() {
		super.loadSkin();

		player1Image = WingSkin.getImage("reversi", "player1");
		player2Image = WingSkin.getImage("reversi", "player2");
		add1Image = WingSkin.getImage("reversi", "add1");
		add2Image = WingSkin.getImage("reversi", "add2");

		fieldColor = WingSkin.getColor("reversi", "field", Color.white);
	}


	@Override
	protected void measure() {
		// Columns and rows are in cell units, and layoutCells() divides the pixel size by them.
		ReversiEngine b = game.getBoard();

		columns = b.boardWidth;
		rows = b.boardHeight;

		ReversiSettings o = b.settings;
		// Hex columns start at boardX and gain part of sideSize for each corner pair present;
		// sideSize 5 adds 3 when corner 1 or 2 is set and 2 when corner 4 or 5 is set.
		if (o.hex) {
			columns = o.boardX;
			if (o.hexCornerSet[1] | o.hexCornerSet[2]) {
				columns += b.sideSize - b.sideSize / 2;
			}
			if (o.hexCornerSet[5] | o.hexCornerSet[4]) {
				columns += b.sideSize / 2;
			}
			// This extra row matches the cellHeight that layoutCells() subtracts from originY on
			// hex boards.
			rows += 1;
		}
	}

	@Override
	protected void layoutCells() {
		ReversiEngine b = game.getBoard();
		Dimension s = getSize();

		// marginLeft is used as the cell width, the smaller of width/columns and height/rows; a
		// 400x300 panel with 8x8 cells gives min(50, 37) = 37.
		marginLeft = s.width / columns;
		int o = s.height / rows;
		if (marginLeft > o) {
			marginLeft = o;
		}

		if (b.settings.hex) {
			// Rounding down to a multiple of 4 makes marginLeft/4, the slanted band height, exact;
			// width 40 then gives cellHeight 40*33/40 = 33.
			marginLeft -= marginLeft % 4;
			cellHeight = marginLeft * 33 / 40;
		} else {
			cellHeight = marginLeft;
		}

		// Keeping both sizes at least 1 keeps the floorDiv divisors in toBoardCell() nonzero on a
		// tiny panel.
		if (marginLeft <= 0) {
			marginLeft = 1;
		}
		if (cellHeight <= 0) {
			cellHeight = 1;
		}
		// marginTop centres the grid vertically, and marginBottom here holds the horizontal
		// centring offset.
		marginTop = 0;
		if (cellHeight * rows < s.height) {
			marginTop = (s.height - cellHeight * rows) / 2;
		}
		marginBottom = 0;
		if (marginLeft * columns < s.width) {
			marginBottom = (s.width - marginLeft * columns) / 2;
		}
		// marginRight ends up as the y of the grid's bottom edge and gap as the x of its right
		// edge.
		marginRight = marginTop + rows * cellHeight;
		gap = marginBottom + columns * marginLeft;

		originX = marginBottom;
		originY = marginRight;

		// Each hex row is drawn half a cell further right, so the origin moves left by half-cell
		// multiples of sideSize and cornerSize depending on which corners are set.
		if (b.settings.hex) {
			originX -= b.sideSize * marginLeft / 2;
			if (b.settings.hexCornerSet[4]) {
				originX += b.sideSize * marginLeft / 2;
			}
			if (b.settings.hexCornerSet[5]) {
				originX -= b.sideSize * marginLeft / 2;
			}
			if (b.settings.hexCornerSet[3]) {
				originX -= b.cornerSize * marginLeft / 2;
			}
			if (b.settings.hexCornerSet[5] & b.settings.hexCornerSet[4]) {
				originX -= b.sideSize * marginLeft / 2;
			}
			originY -= cellHeight;
		}
	}

	public void wingPaint(Graphics g) {
		int col,row,cellX,cellY,cell,side,i;
		ReversiEngine rb = game.getBoard();
		// margin is the height of a hex cell's slanted top and bottom bands; ox centres the square
		// image in the wider hex cell, and oy lifts it from the cell's bottom y.
		int margin = marginLeft / 4;
		int ox = rb.settings.hex ? (marginLeft - cellHeight) / 2 : 0;
		int oy = rb.settings.hex ? margin / 2 - cellHeight : -cellHeight;
		int e2 = rb.settings.hex ? cellHeight - 1 : cellHeight - 1;
		int[] x = new int[6];
		int[] y = new int[6];
		// Asked once per paint; when no move can be made, hint cells are drawn as empty fields.
		boolean hinted = game.canMakeMove();
		for (col = 0;  col < rb.boardWidth;  col++) {
			for (row = 0;  row < rb.boardHeight;  row++) {
				cellX = originX + col * marginLeft;
				cellY = originY - row * cellHeight;
				g.setColor(fieldColor);
				cell = rb.getCell(col,row);
				// outside the board: corner mark next to board fields
				if  (cell == 3) {
					// Corner marks are drawn only on square boards, and never for cells in the
					// central 2x2 block.
					if (!rb.settings.hex & 
							(	col < rb.boardWidth / 2 - 1 |
								col > rb.boardWidth / 2 |
								row < rb.boardHeight / 2 - 1 |
								row > rb.boardHeight / 2
							))
					{
						// Stops at the first even direction index (0, 2, 4, 6) whose neighbour is
						// a board cell, or at 4 when none is.
						for (side = 0;  side < 4  &&  rb.getCell(col + ReversiEngine.DIR_DX[side*2], row + ReversiEngine.DIR_DY[side*2]) == 3;  side++) {
						}
						// Only two neighbouring sides that are both board cells (including the
						// 3-and-0 pair) keep side below 4; otherwise no mark is drawn.
						if (side == 0  &&  rb.getCell(col + ReversiEngine.DIR_DX[6], row + ReversiEngine.DIR_DY[6]) != 3) {
							side = 3;
						} else if (rb.getCell(col + ReversiEngine.DIR_DX[(side+1)%4 * 2], row + ReversiEngine.DIR_DY[(side+1)%4 * 2]) == 3) {
							side = 4;
						}
						if (side < 4) {
							// Each side value turns the three corners by one; side 0 gives (left,
							// top), (right, top), (right, bottom) of the cell, 2 pixels inset.
							for (i = 0;  i < 3;  i++) {
								x[i] = cellX + (marginLeft - 2) * (((i+side+1)%4) / 2);
								y[i] = cellY - (cellHeight - 2) * (((i+side+2)%4) / 2) - 2;
							}
							g.drawPolygon(x, y, 3);
						}
					}
				// pole
				} else {
					if (rb.settings.hex) {
						// The hex body is a rectangle, and each band line is 2 pixels shorter per
						// end than the one nearer the body, shaping the slanted ends.
						cellX += row * marginLeft / 2;
						g.fillRect(cellX, cellY - cellHeight + margin, marginLeft - 1, cellHeight - margin);
						for (i = 1;  i < margin;  i++) {
							g.drawLine(cellX + i * 2, cellY - cellHeight + margin - i, cellX + marginLeft - 1 - i*2, cellY - cellHeight + margin - i);
							g.drawLine(cellX + i * 2, cellY + i - 1, cellX + marginLeft - 1 - i*2, cellY + i - 1);
						}
					} else {
						g.fillRect(cellX, cellY - cellHeight, marginLeft - 1, cellHeight - 1);
					}

					// Since && binds tighter than |, this reads cell 0, or cell 4 while no move is
					// possible.
					if	(	cell == 0 |
							cell == 4  &&  !hinted
						) 	{

					} else if	(	cell == 4  &&  hinted	) {
						// The hint image follows rb.lastMove, so add1 is shown when lastMove is 1.
						if (rb.lastMove == 1) {
							add1Image.drawSmoothImage(g, cellX + ox, cellY + oy, e2, e2, null);
						} else {
							add2Image.drawSmoothImage(g, cellX + ox, cellY + oy, e2, e2, null);
						}
					} else if	(	cell == 1  |
									cell == 2
								)	{
						if (cell == 1) {
							player1Image.drawSmoothImage(g, cellX + ox, cellY + oy, e2, e2, null);
						} else {
							player2Image.drawSmoothImage(g, cellX + ox, cellY + oy, e2, e2, null);
						}
					}
				}
			}
		}
	}

	protected void wingProcessMouseEvent(MouseEvent e) {
		int id = e.getID();
		// A press plays only if the cell under it is a hint; the cursor is reset because the hint
		// set changes after the move.
		if (id == e.MOUSE_PRESSED) {
			if (game.canMakeMove()) {
				Point p = toBoardCell(e.getPoint());
				ReversiEngine b = game.getBoard();
				if (b.isHint(p.x, p.y)) {
					game.playMove(p.x, p.y);
					setCursor(defaultCursor);
				}
			}
		} else if (id == e.MOUSE_MOVED) {
			if (game.canMakeMove()) {
				Point m = toBoardCell(e.getPoint());
				if (m.equals(lastMousePoint)) {
					return;
				}
				lastMousePoint = m;
				ReversiEngine b = game.getBoard();
				if (b.isHint(m.x, m.y)) {
					setCursor(crosshairCursor);
				} else {
					setCursor(defaultCursor);
				}
			} else {
				// Clearing lastMousePoint makes the next move after play resumes check its cell
				// again.
				setCursor(defaultCursor);
				lastMousePoint = null;
			}
		}
	}

	private Point toBoardCell(Point clickPoint) {
		ReversiEngine rb = game.getBoard();
		if (!rb.settings.hex) {
			// floorDiv rounds down, so points left of or below the grid give negative indices
			// instead of column or row 0.
			return new Point(Math.floorDiv(clickPoint.x - originX, marginLeft), Math.floorDiv(originY - clickPoint.y, cellHeight));
		} else {
			int margin = marginLeft / 4;
			// Clicks in a row's slanted top band return (-1,-1), which is passed to isHint as
			// is.
			if ((clickPoint.y - marginTop) % cellHeight < margin) {
				return new Point(-1,-1);
			}
			Point p = new Point();
			// The row is found first because each hex row's x is shifted by row*marginLeft/2; with
			// marginLeft 40, row 2 is shifted by 40.
			p.y = Math.floorDiv(originY - clickPoint.y, cellHeight);
			p.x = Math.floorDiv(clickPoint.x - originX - p.y * marginLeft / 2, marginLeft);

			return p;
		}
	}

}
