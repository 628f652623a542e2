/*
 * Draws a checkers board with coordinate labels, pieces and move highlights, and turns mouse input
 * into moves on the game; while the state accepts input and its variant has a custom layout, it
 * also shows a palette of piece values and lets clicks edit squares. measure() sizes the grid in
 * cells and caches the orientation, and layoutCells() turns the component size into a square cell
 * size and pixel anchors. wingPaint() and cellAt() both use those anchors and the cached
 * orientation, so drawing and hit testing agree. Board row 0 is at the bottom unless flipped. A
 * drag is tracked by dragPoint plus grab offsets taken at press time, and release drops the piece
 * on the cell under the dragged sprite's centre.
 */
package com.syretec.gamesnchat.checkers;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingSkin;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

//=============================================================================
/**
 * A view for Checkers board.
 * Handles painting; reacts to mouse, finds pieces, and moves them.
 */
public class CheckersBoardView extends GameBoardComponent {
	//=========================================================================
	private Point hoverCell;
	private CheckersGame game;
	private Cursor handCursor, crosshairCursor, defaultCursor;
	/**
	 * Value written onto board squares by edit-mode clicks; it starts at 0, the palette entry
	 * drawn with the delete icon.
	 */
	private int palettePiece;
	/**
	 * Current mouse position during a piece drag; null whenever no drag is in progress, which the
	 * paint and release code test.
	 */
	private Point dragPoint;
	/**
	 * Grab offsets taken at press: X is the distance from the cell's left edge, and Y is zero or
	 * negative, measured from the cell's bottom because Java's % keeps the dividend's sign.
	 */
	private int dragOffsetX, dragOffsetY;
	/**
	 * Pixel anchors set by layoutCells: the left edge of screen column 0 and the top edge of the
	 * bottom board row.
	 */
	private int boardLeft, paletteY;
	/**
	 * Orientation cached by measure(); painting and cellAt must use the same values or clicks map
	 * to the wrong cell.
	 */
	private boolean flipped, mirrored;

	// piece values offered by the palette in edit mode
	private final static int[] paletteCodes = new int[] {
		0, 1, 2, 5, 6, 4, 8, 3
	};
	private WingImage pieceImage1, pieceImage2, kingImage1, kingImage2, kingImage, loseImage, deleteImage;
	private Color fieldColor, selectedColor;
	/**
	 * Label images indexed from 0; only 20 of each are loaded, so labels cover boards of at most
	 * 20 by 20.
	 */
	private WingImage[] letterImages, numberImages;

	//-------------------------------------------------------------------------
	/**
	 * Standard constructor.
	 * @param game Game to work with.
	 */
	public CheckersBoardView(CheckersGame game) {
		super("checkers.javugame.board", 40);
		handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		crosshairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		defaultCursor = Cursor.getDefaultCursor();
		this.game = game;
	}
	//-------------------------------------------------------------------------
	public void loadSkin() {
		// The superclass skin loads first; all images here must be loaded before wingPaint runs,
		// since it dereferences them.
		super.loadSkin();
		//-----
		pieceImage1 = WingSkin.getImage("checkers", "piece1");
		pieceImage2 = WingSkin.getImage("checkers", "piece2");
		kingImage1 = WingSkin.getImage("checkers", "king1");
		kingImage2 = WingSkin.getImage("checkers", "king2");
		kingImage = WingSkin.getImage("checkers", "king");
		loseImage = WingSkin.getImage("checkers", "lose");
		deleteImage = WingSkin.getImage("checkers", "delete");
		//-----
		letterImages = new WingImage[20];
		for (int i = 0; i < letterImages.length; ++i) {
			// Column labels use image names "text" plus a letter counting up from 'a'; row labels
			// below use "text" plus 1 to 20.
			letterImages[i] = WingSkin.getImage("checkers", "text" + (char)('a' + i));
		}
		numberImages = new WingImage[20];
		for (int i = 0; i < numberImages.length; ++i) {
			numberImages[i] = WingSkin.getImage("checkers", "text" + (i + 1));
		}
		//-----
		fieldColor = WingSkin.getColor("checkers", "field", Color.white);
		selectedColor = WingSkin.getColor("checkers", "selected", new Color(0x727FA0));
	}
	//-------------------------------------------------------------------------
	private boolean isEditMode() {
		// Edit mode needs both an input-accepting state and a custom-layout variant; it turns off
		// flipping and adds the palette.
		return game.getState().isAcceptingInput() && game.getState().variant.customLayout;
	}
	//-------------------------------------------------------------------------
	public boolean isInteractive() {
		// True when the orientation cached by the last measure() no longer matches the current
		// state, for example after the seat or the variant's mirroring changed.
		return flipped != (game.getState().currentSeat == 2 && !isEditMode()) || mirrored != game.getState().variant.mirrored;
	}
	//-------------------------------------------------------------------------
	protected void measure() {
		// One extra column and row hold the half-cell label strips on each side, so an 8x8 board
		// measures 9x9 cells.
		columns = game.getState().variant.boardWidth + 1;
		rows = game.getState().variant.boardHeight + 1;
		if (isEditMode()) {
			// The two extra rows are a spacer and the palette row; the palette needs 8 cells plus
			// labels, so narrow boards widen to 9 columns.
			rows += 2;
			if (columns <= paletteCodes.length) {
				columns = paletteCodes.length + 1;
			}
		}
		flipped = (game.getState().currentSeat == 2 && !isEditMode());
		mirrored = game.getState().variant.mirrored;
	}
	//-------------------------------------------------------------------------
	protected void layoutCells() {
		Dimension size = this.getSize();
		//-----
		marginLeft = size.width / columns;
		if (marginLeft > size.height / rows) {
			marginLeft = size.height / rows;
		}
		if (marginLeft <= 0) {
			marginLeft = 1;
		}
		//-----
		marginTop = 0;
		// Leftover space centres the grid; marginTop and marginBottom are used as the top and left
		// offsets.
		if (marginLeft * rows < size.height) {
			marginTop = (size.height - marginLeft * rows) / 2;
		}
		marginBottom = 0;
		if (marginLeft * columns < size.width) {
			marginBottom = (size.width - marginLeft * columns) / 2;
		}
		// marginRight and gap hold the bottom and right pixel edges of the grid.
		marginRight = marginTop + rows * marginLeft;
		gap = marginBottom + columns * marginLeft;
		//-----
		boardLeft = marginBottom + marginLeft / 2;
		paletteY = marginRight - 3 * marginLeft / 2;
		if (isEditMode()) {
			// In edit mode the board rises two cells so the spacer and palette rows fit beneath
			// it; the palette is drawn at paletteY plus two cells.
			paletteY -= 2 * marginLeft;
		}
	}
	//-------------------------------------------------------------------------
	private void drawPiece(Graphics g, int left, int top, int value, boolean floppy) {
		// floppy marks palette drawing. Example: cell 44 gives size 43, border 4 and inset 35.
		int size = marginLeft - 1, border = size / 10;
		int lite = size - 2 * border;
		// Value 3 fills a field-coloured square, inset in the palette; value 0 draws nothing on
		// the board and the delete icon in the palette.
		if (value == 3) {
			g.setColor(fieldColor);
			if (floppy) {
				g.fillRect(left + border, top + border, lite, lite);
			} else {
				g.fillRect(left, top, size, size);
			}
		} else if (value == 0) {
			if (floppy) {
				deleteImage.drawSmoothImage(g, left, top, marginLeft, marginLeft, null);
			}
		} else {
			// Colours 1 and 2 use their own plain or king images; any other colour shows the
			// shared king image only if flagged, and a capture flag overlays loseImage on any of
			// them.
			int color = CheckersGame2.colorOf(value);
			if (color == 1 || color == 2) {
				WingImage piece =
					CheckersGame2.hasKingFlag(value) ? (color == 1 ? kingImage1 : kingImage2) :
					(color == 1 ? pieceImage1 : pieceImage2);
				piece.drawSmoothImage(g, left, top, marginLeft, marginLeft, null);
			} else if (CheckersGame2.hasKingFlag(value)) {
				kingImage.drawSmoothImage(g, left, top, marginLeft, marginLeft, null);
			}
			if (CheckersGame2.hasCaptureFlag(value)) {
				loseImage.drawSmoothImage(g, left, top, marginLeft, marginLeft, null);
			}
		}
	}
	//-------------------------------------------------------------------------
	public void wingPaint(Graphics g) {
		CheckersGame2 board = game.getState();
		// all cells
		int size = marginLeft - 1;
		int left, top;
		// border
		for (int c = 0; c < board.variant.boardWidth; c++) {
			left = boardLeft + c * marginLeft;
			// Letters go in half-cell strips above and below the board and reverse when exactly
			// one of flipped and mirrored is set, matching the column placement further down.
			int letterIndex = (flipped ^ mirrored) ? (board.variant.boardWidth - c - 1) : c;
			letterImages[letterIndex].drawSmoothImage(g, left, marginTop, marginLeft, marginLeft / 2, null);
			letterImages[letterIndex].drawSmoothImage(g, left, marginTop + board.variant.boardHeight * marginLeft + marginLeft / 2, marginLeft, marginLeft / 2, null);
		}
		left = boardLeft + board.variant.boardWidth * marginLeft;
		for (int r = 0; r < board.variant.boardHeight; r++) {
			// Here r counts screen rows up from the bottom, so the numbering reverses when
			// flipped.
			top = paletteY - r * marginLeft;
			int number = flipped ? (board.variant.boardHeight - r) : (r + 1);
			numberImages[number - 1].drawSmoothImage(g, marginBottom, top, marginLeft / 2, marginLeft, null);
			numberImages[number - 1].drawSmoothImage(g, left, top, marginLeft / 2, marginLeft, null);
		}
		// board
		Point dragCell = (dragPoint != null ? dragCellAt(dragPoint) : null);
		for (int c = 0; c < board.variant.boardWidth; ++c) {
			for (int r = 0; r < board.variant.boardHeight; ++r) {
				// Maps board coordinates to screen position; cellAt applies the inverse mapping.
				top = flipped ? (paletteY - (board.variant.boardHeight - r - 1) * marginLeft) : (paletteY - r * marginLeft);
				left = (flipped ^ mirrored) ? (boardLeft + (board.variant.boardWidth - c - 1) * marginLeft) : (boardLeft + c * marginLeft);
				// Squares with an odd coordinate sum get the field colour; edit mode places pieces
				// only on even-sum squares.
				if (((c + r) & 1) != 0) {
					g.setColor(fieldColor);
					g.fillRect(left, top, size, size);
				}
				if (game.canMakeMove()) {
					g.setColor(selectedColor);
					// The cell under the dragged sprite is filled with the highlight, and its
					// outline switches to field colour so that it stays visible.
					if (dragCell != null && dragCell.x == c && dragCell.y == r) {
						g.fillRect(left, top, size, size);
						g.setColor(fieldColor);
					}
					// Outlines show forced captures, selectable pieces when nothing is dragged
					// (unless captureRequired is 2), and legal targets while dragging.
					if ((board.mustCapture && board.canCaptureAt(c, r)) ||
							(!board.mustCapture && board.variant.captureRequired != 2 && dragPoint == null && board.isSelectable(c, r)) ||
							(dragPoint != null && board.isTargetable(c, r)))
					{
						g.drawRect(left, top, size - 1, size - 1);
						g.drawRect(left + 2, top + 2, size - 5, size - 5);
					}
				}
				// Pieces are drawn after the highlights so that they sit on top of them.
				drawPiece(g, left, top, board.getPieceValue(c, r), false);
			}
		}
		// piece under cursor
		if (dragPoint != null) {
			// Drawn last so it covers the board; subtracting the grab offsets and one cell height
			// puts the sprite where the piece sat relative to the mouse at press time. The value
			// is masked to its low five bits.
			drawPiece(g,
					dragPoint.x - dragOffsetX,
					dragPoint.y - dragOffsetY - marginLeft,
					board.selectedValue & 0x1f,
					false);
		}
		// palette
		if (isEditMode()) {
			top = paletteY + 2 * marginLeft;
			for (int i = 0; i < paletteCodes.length; ++i) {
				left = boardLeft + i * marginLeft;
				// The current palette choice gets a highlight behind its piece.
				if (paletteCodes[i] == palettePiece) {
					g.setColor(selectedColor);
					g.fillRect(left, top, size, size);
				}
				drawPiece(g, left, top, paletteCodes[i], true);
			}
		}
	}
	//-------------------------------------------------------------------------
	protected void wingProcessMouseEvent(MouseEvent e) {
		CheckersGame2 board = game.getState();
		int id = e.getID();
		// mouse left the component
		if (id == MouseEvent.MOUSE_EXITED) {
			if (game.canMakeMove()) {
				setCursor(defaultCursor);
				hoverCell = null;
			}
		// mouse button pressed at cell
		} else if (id == MouseEvent.MOUSE_PRESSED) {
			Point point = e.getPoint();
			Point cell = cellAt(point);
			// Recording the pressed cell stops the following drag events on that same cell from
			// editing it again.
			hoverCell = cell;
			if (isEditMode()) {
				// Only in-range squares with even coordinate parity are editable; cellAt reports
				// the palette row as y == -2, with x unmirrored.
				if (cell.x >= 0 && cell.x < board.variant.boardWidth &&
					cell.y >= 0 && cell.y < board.variant.boardHeight &&
					((cell.x ^ cell.y) % 2) == 0)
				{
					game.setPieceAt(cell.x, cell.y, palettePiece);
					repaint();
				} else if (cell.x >= 0 && cell.x < paletteCodes.length && cell.y == -2) {
					palettePiece = paletteCodes[cell.x];
					repaint();
				}
			} else if (game.canMakeMove()) {
				// While a capture is pending, a click removes a capturable piece directly instead
				// of starting a drag.
				if (board.mustCapture) {
					if (board.canCaptureAt(cell.x, cell.y)) {
						game.removePieceAt(cell.x, cell.y);
						repaint();
					}
				} else if (board.isSelectableAt(cell.x, cell.y)) {
					dragOffsetX = (point.x - boardLeft) % marginLeft;
					dragOffsetY = (point.y - paletteY - marginLeft) % marginLeft;
					dragPoint = point;
					board.selectPiece(cell.x, cell.y);
					repaint();
				}
			}
		// mouse button released if sth was dragged
		} else if (id == MouseEvent.MOUSE_RELEASED) {
			if (dragPoint != null) {
				// dragPoint is cleared first so the repaint no longer draws the sprite; the target
				// is the cell under the sprite's centre, not under the mouse, and it is passed on
				// even when it lies off the board.
				dragPoint = null;
				Point point = dragCellAt(e.getPoint());
				game.dropAt(point.x, point.y);
				repaint();
			}
		// mouse dragged
		} else if (id == MouseEvent.MOUSE_DRAGGED) {
			Point point = e.getPoint();
			Point cell = cellAt(point);
			// Work happens only when the pointer enters a new cell; in edit mode, dragging paints
			// palettePiece onto each editable square crossed.
			if (!cell.equals(hoverCell)) {
				hoverCell = cell;
				if (isEditMode()) {
					if (cell.x >= 0 && cell.x < board.variant.boardWidth &&
						cell.y >= 0 && cell.y < board.variant.boardHeight &&
						((cell.x ^ cell.y) % 2) == 0)
					{
						game.setPieceAt(cell.x, cell.y, palettePiece);
						repaint();
						setCursor(crosshairCursor);
					} else {
						setCursor(defaultCursor);
					}
				}
			}
			if (dragPoint != null) {
				// move sprite
				dragPoint = point;
				repaint();
			}
		// mouse moved
		} else if (id == MouseEvent.MOUSE_MOVED) {
			Point point = cellAt(e.getPoint());
			// Cursor feedback follows the press logic: crosshair for editable squares, palette
			// entries and capturable pieces, and a hand for selectable pieces.
			if (!point.equals(hoverCell)) {
				hoverCell = point;
				if (isEditMode()) {
					if (point.x >= 0 && point.x < board.variant.boardWidth &&
						point.y >= 0 && point.y < board.variant.boardHeight &&
						((point.x ^ point.y) % 2) == 0)
					{
						setCursor(crosshairCursor);
					} else if (point.x >= 0 && point.x < paletteCodes.length && point.y == -2) {
						setCursor(crosshairCursor);
					} else {
						setCursor(defaultCursor);
					}
				} else if (game.canMakeMove() && board.mustCapture) {
					if (board.canCaptureAt(point.x, point.y)) {
						setCursor(crosshairCursor);
					} else {
						setCursor(defaultCursor);
					}
				} else if (game.canMakeMove() && board.isSelectableAt(point.x, point.y)) {
					setCursor(handCursor);
				} else {
					setCursor(defaultCursor);
				}
			}
		}
	}
	//-------------------------------------------------------------------------
	private Point cellAt(Point point) {
		// Both axes use floor division because Java integer division truncates toward zero. Pixels
		// left of boardLeft subtract cell-1 first, and pixels below row 0 subtract 1. Example with
		// cell 44 and boardLeft 74: x 70 gives (70-74-43)/44 = -1, not 0, and the palette row
		// comes out as y == -2.
		Point cell = new Point((point.x - boardLeft - ((point.x < boardLeft) ? marginLeft - 1 : 0)) / marginLeft,(paletteY + marginLeft - point.y) / marginLeft - ((paletteY + marginLeft < point.y) ? 1 : 0));
		// Orientation is undone only for rows on the board, so palette and label hits keep screen
		// x.
		if (cell.y >= 0 && cell.y < game.getState().variant.boardHeight) {
			if (flipped) {
				cell.y = game.getState().variant.boardHeight - cell.y - 1;
			}
			if (flipped ^ mirrored) {
				cell.x = game.getState().variant.boardWidth - cell.x - 1;
			}
		}
		return cell;
	}
	//-------------------------------------------------------------------------
	private Point dragCellAt(Point point) {
		Point shifted = new Point(point);
		// Moves the mouse point to the centre of the dragged sprite, which is drawn at the mouse
		// minus the offsets and one cell up.
		shifted.translate(-dragOffsetX + marginLeft / 2, -dragOffsetY - marginLeft / 2);
		return cellAt(shifted);
	}
	//-------------------------------------------------------------------------
}
//=============================================================================
