/*
 * Draws a Ludo board from the LudoEngine returned by game.context() and turns mouse input into
 * piece moves. measure takes the grid size from the engine, and layoutCells fits square cells into
 * the component and stores the cell size and offsets. wingPaint and toBoardCell both read those
 * stored values, so they depend on the layout having been computed. loadSkin fills the image
 * arrays and colours that wingPaint indexes by player group, cell owner and dice value. Clicks
 * move pieces and the hand cursor appears only while game.canMakeMove() is true and the cell under
 * the pointer is selectable.
 */
package com.syretec.gamesnchat.ludo;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingSkin;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class LudoBoardPanel extends GameBoardComponent {
	
	/**
	 * Cell under the pointer at the last mouse move, or null after the pointer leaves or when
	 * moves are not allowed; it lets MOUSE_MOVED skip repeated cursor changes.
	 */
	private Point lastCell;
	private LudoGame game;
	private Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	private Cursor defaultCursor = Cursor.getDefaultCursor();
	
	/**
	 * Indexed by dice value minus one, so it needs six entries for values 1 to 6.
	 */
	private WingImage spotImages[];
	private WingImage diceImages[];
	/**
	 * This and the other per-player image arrays are indexed by cell owner minus one or by the
	 * zero-based cell group.
	 */
	private WingImage pieceImages[];
	private WingImage stackImages[];
	private WingImage safeImages[];
	private WingImage blockImages[];
	private WingImage safeBlockImages[];
	
	private Color fieldColor;
	/**
	 * Indexed by zero-based cell group; each entry falls back to a fixed pale colour when the skin
	 * defines none.
	 */
	private Color playerColors[];
	
	public LudoBoardPanel(LudoGame g){
		super("ludo.javugame.board", 32);
		this.game = g;
	}
	
	public void loadSkin(){
		super.loadSkin();
		spotImages = new WingImage[6];
		for(int i = 0; i < spotImages.length; i++)
			spotImages[i] = WingSkin.getImage("ludo", "spots"+(i+1));
		int len = 4;
		diceImages = new WingImage[len];
		pieceImages = new WingImage[len];
		stackImages = new WingImage[len];
		safeImages = new WingImage[len];
		blockImages = new WingImage[len];
		safeBlockImages = new WingImage[len];
		for(int i = 0; i < len; i++){
			diceImages[i] = WingSkin.getImage("ludo", "dice"+(i+1));
			pieceImages[i] = WingSkin.getImage("ludo", "piece"+(i+1));
			stackImages[i] = WingSkin.getImage("ludo", "stack"+(i+1));
			safeImages[i] = WingSkin.getImage("ludo", "safe"+(i+1));
			blockImages[i] = WingSkin.getImage("ludo", "block"+(i+1));
			safeBlockImages[i] = WingSkin.getImage("ludo", "safeblock"+(i+1));
		}
		fieldColor = WingSkin.getColor("ludo", "field", Color.white);
		playerColors = new Color[4];
		playerColors[0] = WingSkin.getColor("ludo", "player1", new Color(0xE5F2FD));
		playerColors[1] = WingSkin.getColor("ludo", "player2", new Color(0xFDFCCF));
		playerColors[2] = WingSkin.getColor("ludo", "player3", new Color(0xFBEEDE));
		playerColors[3] = WingSkin.getColor("ludo", "player4", new Color(0xE4F7DE));
	}

	protected void measure(){
		// Both counts must be positive, because layoutCells divides by them.
		columns = game.context().boardWidth;
		rows = game.context().boardHeight;
	}
	
	protected void layoutCells(){
		Dimension d = getSize();
		// Here marginLeft is the square cell size, the smaller of width/columns and height/rows;
		// for a 400x300 component with 15x15 cells that is min(26, 20) = 20.
		marginLeft = d.width / columns;
		if(marginLeft > d.height / rows) marginLeft = d.height / rows;
		if(marginLeft <= 0) marginLeft = 1;
		marginTop = 0;
		// marginTop is the vertical offset that centres the grid; in the example 20*15 = 300 fills
		// the height, so it stays 0.
		if(marginLeft * rows < d.height) marginTop = (d.height - marginLeft * rows) / 2;
		marginBottom = 0;
		// marginBottom is the horizontal offset: (400 - 300) / 2 = 50 in the example.
		if(marginLeft * columns < d.width) marginBottom = (d.width - marginLeft * columns) / 2;
		// marginRight is the bottom edge in pixels (300 in the example), and gap is the right edge
		// (50 + 300 = 350); row 0 is drawn just above marginRight.
		marginRight = marginTop + rows * marginLeft;
		gap = marginBottom + columns * marginLeft;
	}
	
	public void wingPaint(Graphics g){
		LudoEngine c = game.context();
		// Sub-sizes for a 20-pixel cell: submargin 2, subfield 6, subfield1 7 (a centred square),
		// and subfield2 3 with subfield3 10 for two diagonal squares.
		int submargin = marginLeft * 1 / 10;
		int submargin2 = 2 * submargin;
		int subfield = marginLeft * 3 / 10;
		int subfield1 = (marginLeft - subfield) / 2;
		int subfield2 = (marginLeft - subfield * 2 - 1) / 2;
		int subfield3 = subfield2 + subfield + 1;
		// Overlap bit 4 marks block stacking and bit 8 marks safe stacking; they choose the image
		// for a blocked cell below.
		boolean overlapBlock = (c.settings.overlap & 4) != 0; 
		boolean overlapSafe = (c.settings.overlap & 8) != 0;
		for(int x = 0; x < c.boardWidth; x++){
			for(int y = 0; y < c.boardHeight; y++){
				int sx = marginBottom + x * marginLeft;
				// The y axis is flipped so that board row 0 is drawn at the bottom.
				int sy = marginRight - y * marginLeft - marginLeft;
				int cellType = c.getCellType(x, y);
				int cellValue = c.getCellNumber(x, y);
				int cellGroup = c.getCellGroup(x, y);
				//prepare
				g.setColor(fieldColor);
				if(cellType == 3 || cellType == 1
						|| cellType == 2 || cellType == 9
						|| cellType == 10){
					// Cell types 1, 2, 3, 9 and 10 take their group's player colour; every other
					// type uses the field colour.
					g.setColor(playerColors[cellGroup]);
				}
				//draw background
				if(cellType == 6
						|| cellType == 3
						|| cellType == 1
						|| cellType == 2
						|| cellType == 5
						|| cellType == 7
						|| cellType == 8
						|| cellType == 9
						|| cellType == 10){
					//shrink the square on the sides given by the cell number
					if(cellValue == 2 || cellValue == 8){
						// Certain cell numbers trim the square by submargin on one or two sides,
						// leaving a gap to the neighbouring cell; other numbers fill the whole
						// cell minus one pixel.
						g.fillRect(sx + submargin, sy, marginLeft-1 - submargin2, marginLeft-1);
					}else if(cellValue == 13 || cellValue == 7){
						g.fillRect(sx, sy + submargin, marginLeft-1, marginLeft-1 - submargin2);
					}else if(cellValue == 1 || cellValue == 4){
						g.fillRect(sx + submargin, sy, marginLeft-1 - submargin, marginLeft-1 - submargin);
					}else if(cellValue == 12 || cellValue == 3){
						g.fillRect(sx, sy, marginLeft-1 - submargin, marginLeft-1 - submargin);
					}else if(cellValue == 11 || cellValue == 14){
						g.fillRect(sx, sy + submargin, marginLeft-1 - submargin, marginLeft-1 - submargin);
					}else if(cellValue == 9 || cellValue == 6){
						g.fillRect(sx + submargin, sy + submargin, marginLeft-1 - submargin, marginLeft-1 - submargin);
					}else g.fillRect(sx, sy, marginLeft-1, marginLeft-1);
				}
				if(cellType == 5){
					//draw an arrow
					g.setColor(playerColors[cellGroup]);
					int dfx = 0, dfy = 0, dbx = 0, dby = 0;//steps and offsets
					if(cellGroup == 0){
						dfy = -1; dby = marginLeft - 2;
					}else if(cellGroup == 1){
						dfy = 1;
					}else if(cellGroup == 2){
						dfx = 1; dbx = 4; dfy = 1;
					}else{
						dfx = 1; dbx = 4; dfy = -1; dby = marginLeft - 2;
					}
					// Each pass draws a one-pixel-high bar one pixel shorter than the last and
					// steps one row in dfy, also shifting right for groups 2 and 3, so the bars
					// form a right triangle; a 20-pixel cell gives 15 bars, from 15 pixels down to
					// 1.
					for(int i = 0, len = marginLeft - 5; len > 0; len = marginLeft - 5 - ++i) g.fillRect(sx + dfx * i + dbx, sy + dfy * i  + dby, len, 1);
				}
				if(cellType == 7){
					//draw single centered square
					if(c.getCellOwner(c.bonusCellsA[cellGroup].x, c.bonusCellsA[cellGroup].y) == 0){
						g.setColor(playerColors[cellGroup]);
						g.fillRect(sx + subfield1, sy + subfield1, subfield, subfield);
					}
				}else if(cellType == 8){
					//draw two diagonal squares
					if(c.getCellOwner(c.bonusCellsB[cellGroup].x, c.bonusCellsB[cellGroup].y) == 0){
						g.setColor(playerColors[cellGroup]);
						g.fillRect(sx + subfield2, sy + subfield2, subfield, subfield);
						g.fillRect(sx + subfield3, sy + subfield3, subfield, subfield);
					}
				}else if(cellType == 9){
					g.setColor(fieldColor);
					// Types 9 and 10 cut field-coloured squares out of the player-coloured
					// background instead of drawing player-coloured squares.
					g.fillRect(sx + subfield1, sy + subfield1, subfield, subfield);
				}else if(cellType == 10){
					g.setColor(fieldColor);
					g.fillRect(sx + subfield2, sy + subfield2, subfield, subfield);
					g.fillRect(sx + subfield3, sy + subfield3, subfield, subfield);
				}else if(cellType == 12 && c.isExtraTurn() && game.canMakeMove() && cellGroup == c.lastMove - 1){
					//draw a stepped triangle
					g.setColor(playerColors[cellGroup]);
					int dfx = 0, dfy = 0, dbx = 0, dby = 0;//steps and offsets
					int dlw = 0, dlh = 0, dx = 0, dy = 0;//width and height factors
					if(cellGroup == 0){
						dfx = -1; dbx = marginLeft - 2; dfy = 1; dby = 1; dx = 1; dlh = 1;
					}else if(cellGroup == 1){
						dfx = 1; dbx = 1; dfy = -1; dby = marginLeft - 2; dlw = 1; dy = 1;
					}else if(cellGroup == 2){
						dfx = 1; dfy = 1; dby = 1; dx = 1; dlh = 1;
					}else{
						dfx = 1; dbx = 1; dfy = 1; dlw = 1; dy = 1;
					}
					// Bars shrink by two pixels and move one pixel inward each step, making a
					// centred triangle; dlw or dlh picks whether bars run horizontally or
					// vertically. A 20-pixel cell gives 9 bars of 17, 15, ... 1.
					for(int i = 0, len = marginLeft - 3; len > 0; len = marginLeft - 3 - 2 * ++i) g.fillRect(sx + dfx * i + dbx, sy + dfy * i  + dby, dlw * len + dx, dlh * len + dy);
				}
				//draw overlay pieces
				int pieceType = c.getCellOwner(x, y);
				if(pieceType != 0){
					WingImage img = null;
					// An unblocked cell shows a plain piece; a blocked one uses the stack, block,
					// safe or safe-block image according to the two overlap bits.
					if(!c.isCellBlocked(x, y)) img = pieceImages[pieceType - 1];
					//stacking rules
					else if(overlapBlock || overlapSafe){
						if(overlapBlock && !overlapSafe) img = blockImages[pieceType - 1];
						else if(!overlapBlock && overlapSafe) img = safeImages[pieceType - 1];
						else img = safeBlockImages[pieceType - 1];
					}else img = stackImages[pieceType - 1];
					img.drawSmoothImage(g, sx, sy, marginLeft, marginLeft, null);
				}
				//draw the dice
				if(cellType == 11 && cellGroup == c.lastMove - 1 && c.diceValue > 0){
					diceImages[cellGroup].drawSmoothImage(g, sx, sy, marginLeft, marginLeft, null);
					spotImages[c.diceValue - 1].drawSmoothImage(g, sx, sy, marginLeft, marginLeft, null);
				}
			}
		}
	}
	
	//converts screen coordinates to a board cell
	private Point toBoardCell(Point m){
		Point p = new Point();
		p.y = marginRight - m.y;//zero row is the bottom
		// Integer division truncates toward zero, so one is subtracted for negative offsets; a
		// point 5 pixels left of the board gives -5 / 20 - 1 = -1 rather than column 0.
		p.y = p.y / marginLeft - (p.y < 0 ? 1 : 0);
		p.x = m.x - marginBottom;
		p.x = p.x / marginLeft - (p.x < 0 ? 1 : 0);
		return p;
	}
	
	protected void wingProcessMouseEvent(MouseEvent p){
		int id = p.getID();
		if(id == MouseEvent.MOUSE_EXITED){
			// When moves are not allowed, leaving the component keeps the cursor and lastCell as
			// they were.
			if(!game.canMakeMove()) return;
			setCursor(defaultCursor);
			lastCell = null;
		}else if(id == MouseEvent.MOUSE_PRESSED){
			//move the piece on the clicked cell
			if(game.canMakeMove()){
				Point sq = toBoardCell(p.getPoint());
				if(game.context().isSelectable(sq.x,sq.y)){
					game.movePiece(sq.x, sq.y);
					// Schedules a repaint within 50 ms so the moved piece shows up.
					repaint(50);
				}
			}
		}else if(id == MouseEvent.MOUSE_MOVED){
			if(game.canMakeMove()){
				Point m = toBoardCell(p.getPoint());
				if(m.equals(lastCell)) return;//same cell as before
				lastCell = m;
				if(game.context().isSelectable(m.x,m.y)) setCursor(handCursor);
				else setCursor(defaultCursor);
			}else{
				setCursor(defaultCursor);
				lastCell = null;
			}
		}
	}

}
