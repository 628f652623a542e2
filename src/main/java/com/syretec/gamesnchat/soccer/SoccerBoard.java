/*
 * Draws a grid soccer field with its goals, the edges already walked between grid points and the
 * ball, and turns pointer position into one of eight move directions. measure sizes the grid from
 * the session's board, layoutCells turns the component size into a square cell size and offsets,
 * and wingPaint draws from those fields, turning the view 180 degrees when the board's current
 * seat is 2. wingPaint also stores flipped, stepX/stepY and originX/originY, which isInteractive
 * and updateHover read back, so both depend on the most recent paint. Mouse events go through
 * updateHover, which keeps the chosen direction in hoverIndex; wingPaint previews it and a press
 * passes it to the session's playMove.
 */
package com.syretec.gamesnchat.soccer;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingSkin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class SoccerBoard extends GameBoardComponent {
    /**
     * fieldLeftX and fieldBottomY are the screen position of grid point (0,0) in the unflipped
     * view, as set by layoutCells.
     */
    private int fieldLeftX;
    private int fieldBottomY;
    /**
     * A grid point (col,row) is drawn at (originX + col*stepX, originY + row*stepY); wingPaint
     * resets these four values on each paint from the cell size and the flip state.
     */
    private int stepX;
    private int stepY;
    private int originX;
    private int originY;
    private boolean flipped;

    private SoccerSession game;
    /**
     * Read row by row as a 3x3 grid, this numbers the eight neighbours clockwise from top-centre
     * with -1 at the centre, the same clockwise-from-up order that updateHover computes.
     */
    static int[] cellOrder = new int[] { 7, 0, 1, 6, -1, 2, 5, 4, 3 };
    static int[] identityIndex = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
    /**
     * Maps each index i to (i+4) % 8, the index four steps round the same eight-way numbering.
     */
    static int[] oppositeIndex = new int[] { 4, 5, 6, 7, 0, 1, 2, 3 };
    /**
     * -1 means no preview; otherwise a direction 0..7 chosen by updateHover.
     */
    private int hoverIndex = -1;
    private Color player1Color;
    private Color player2Color;
    private WingImage player1Image;
    private WingImage player2Image;
    private Color gridColor;
    private Color borderColor;
    private WingImage goal1LeftImage;
    private WingImage goal1CenterImage;
    private WingImage goal1RightImage;
    private WingImage goal2LeftImage;
    private WingImage goal2CenterImage;
    private WingImage goal2RightImage;
    private WingImage goal1MidLeftImage;
    private WingImage goal1MidCenterImage;
    private WingImage goal1MidRightImage;
    private WingImage goal2MidLeftImage;
    private WingImage goal2MidCenterImage;
    private WingImage goal2MidRightImage;

    public SoccerBoard(SoccerSession game) {
        super("chess.javugame.board", 20);
        this.game = game;
    }

    public void loadSkin() {
        super.loadSkin();
        this.player1Image = WingSkin.getImage("soccer", "player1");
        this.player2Image = WingSkin.getImage("soccer", "player2");
        // Colours fall back to a fixed colour when the skin has none; images are fetched with no
        // fallback.
        this.player1Color = WingSkin.getColor("soccer", "player1", Color.green);
        this.player2Color = WingSkin.getColor("soccer", "player2", Color.red);
        this.gridColor = WingSkin.getColor("soccer", "grid", Color.white);
        this.borderColor = WingSkin.getColor("soccer", "border", Color.white);
        this.goal1LeftImage = WingSkin.getImage("soccer", "goal1l");
        this.goal1CenterImage = WingSkin.getImage("soccer", "goal1c");
        this.goal1RightImage = WingSkin.getImage("soccer", "goal1r");
        this.goal2LeftImage = WingSkin.getImage("soccer", "goal2l");
        this.goal2CenterImage = WingSkin.getImage("soccer", "goal2c");
        this.goal2RightImage = WingSkin.getImage("soccer", "goal2r");
        this.goal1MidLeftImage = WingSkin.getImage("soccer", "goal1ml");
        this.goal1MidCenterImage = WingSkin.getImage("soccer", "goal1mc");
        this.goal1MidRightImage = WingSkin.getImage("soccer", "goal1mr");
        this.goal2MidLeftImage = WingSkin.getImage("soccer", "goal2ml");
        this.goal2MidCenterImage = WingSkin.getImage("soccer", "goal2mc");
        this.goal2MidRightImage = WingSkin.getImage("soccer", "goal2mr");
    }

    public boolean isInteractive() {
        // Compares the flip state stored by the last wingPaint (board seat is 2) with whether the
        // context's current seat is 2, and returns true when they differ.
        return this.flipped != (this.game.context.currentSeat == 2);
    }

    protected void measure() {
        // Adds one spare column on each side of the field; the row count equals the board height.
        this.columns = this.game.getBoard().width + 2;
        this.rows = this.game.getBoard().height - 1 + 1;
    }

    protected void layoutCells() {
        int borderThickness = 1;
        int borderHeight = 1;
        Dimension dimension = this.getSize();
        // marginLeft serves as the square cell size: the smaller of width and height divided by
        // columns and rows, after one pixel is kept for the border.
        this.marginLeft = (dimension.width - borderThickness) / this.columns;
        if (this.marginLeft > (dimension.height - borderHeight) / this.rows) {
            this.marginLeft = (dimension.height - borderHeight) / this.rows;
        }

        // Keeps the cell size at least 1 on very small components, so later sizes are never zero.
        if (this.marginLeft <= 0) {
            this.marginLeft = 1;
        }

        this.marginTop = 0;
        // marginTop centres the grid vertically in leftover height.
        if (this.marginLeft * this.rows < dimension.height) {
            this.marginTop = (dimension.height - this.marginLeft * this.rows) / 2;
        }

        this.marginBottom = 0;
        // marginBottom holds the horizontal offset that centres the grid in leftover width.
        if (this.marginLeft * this.columns < dimension.width) {
            this.marginBottom = (dimension.width - this.marginLeft * this.columns) / 2;
        }

        // marginRight becomes the bottom edge and gap the right edge. Example: 200x300 pixels,
        // columns 10, rows 12 gives cell 19, marginTop 36, marginBottom 5, marginRight 264, gap
        // 195, fieldLeftX 24, fieldBottomY 255.
        this.marginRight = this.marginTop + this.rows * this.marginLeft;
        this.gap = this.marginBottom + this.columns * this.marginLeft;
        // The field starts one spare column in, and its bottom grid row sits half a cell above the
        // lower edge.
        this.fieldLeftX = this.marginBottom + this.marginLeft;
        this.fieldBottomY = this.marginRight - this.marginLeft / 2;
        // Both edges grow by one pixel only after the field position is derived, so the extra
        // pixel reaches just the outer rectangle.
        this.marginRight += borderHeight;
        this.gap += borderThickness;
    }

    void drawColoredLine(Graphics g, int x1, int y1, int x2, int y2, Color color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, Color color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1 + 1, y1, x2 + 1, y2);
        g.drawLine(x1 - 1, y1, x2 - 1, y2);
        g.drawLine(x1, y1 + 1, x2, y2 + 1);
        g.drawLine(x1, y1 - 1, x2, y2 - 1);
    }

    public void wingPaint(Graphics graphics) {
        SoccerBoardGame board = this.game.getBoard();
        // Seat 2 sees the board turned 180 degrees: steps are negated and the origin moves to the
        // mirrored corner.
        this.flipped = board.currentSeat == 2;
        graphics.setColor(this.borderColor);
        graphics.drawRect(this.marginBottom, this.marginTop, this.gap - this.marginBottom - 1, this.marginRight - this.marginTop - 1);
        // Unflipped, rows go up the screen (negative stepY) and columns go right.
        this.stepY = this.flipped ? this.marginLeft : -this.marginLeft;
        this.stepX = this.flipped ? -this.marginLeft : this.marginLeft;
        // Flipped origin mirrors the unflipped one: half a cell under the top row instead of half
        // a cell above the bottom, and one cell in from the right edge instead of the left.
        this.originY = this.flipped ? this.marginTop + this.marginLeft - this.marginLeft / 2 : this.fieldBottomY;
        this.originX = this.flipped ? this.gap - 1 - this.marginLeft : this.fieldLeftX;
        // Goal half-width in pixels; a goalRemainder of 2 widens the goal by one more cell before
        // halving.
        int goalHalfWidth = (board.settings.goalSlots * this.marginLeft + (board.settings.goalRemainder == 2 ? this.marginLeft : 0)) / 2;
        // Half-width of the goal mouth on the end line; a goalRemainder of 8 narrows it by two
        // cells.
        int goalMouthHalfWidth = (board.settings.goalSlots * this.marginLeft - (board.settings.goalRemainder == 8 ? this.marginLeft * 2 : 0)) / 2;
        int cornerCut = board.settings.cornerSize * this.marginLeft;
        // The side lines run from grid row 1 to row height-2, shortened at each end by the corner
        // cut.
        this.drawColoredLine(graphics, this.fieldLeftX, this.fieldBottomY - 1 * this.marginLeft - cornerCut, this.fieldLeftX, this.fieldBottomY - (board.height - 2) * this.marginLeft + cornerCut, this.borderColor);
        this.drawColoredLine(graphics, this.fieldLeftX + board.width * this.marginLeft, this.fieldBottomY - 1 * this.marginLeft - cornerCut, this.fieldLeftX + board.width * this.marginLeft, this.fieldBottomY - (board.height - 2) * this.marginLeft + cornerCut, this.borderColor);
        // Equal to fieldBottomY - (height-1)*cell, the screen y of the top grid row.
        int topGoalY = this.fieldBottomY + this.marginLeft - this.rows * this.marginLeft;
        // When flipped, the top goal shows goal1 "Mid" images and the bottom goal goal2 "Mid"
        // images; unflipped it is goal2 on top and goal1 at the bottom.
        WingImage topLeftImage = this.flipped ? this.goal1MidLeftImage : this.goal2LeftImage;
        WingImage topCenterImage = this.flipped ? this.goal1MidCenterImage : this.goal2CenterImage;
        WingImage topRightImage = this.flipped ? this.goal1MidRightImage : this.goal2RightImage;
        WingImage bottomLeftImage = this.flipped ? this.goal2MidLeftImage : this.goal1LeftImage;
        WingImage bottomCenterImage = this.flipped ? this.goal2MidCenterImage : this.goal1CenterImage;
        WingImage bottomRightImage = this.flipped ? this.goal2MidRightImage : this.goal1RightImage;
        // Each goal is three images centred on column width/2: a one-cell left piece, a centre
        // piece goalHalfWidth*2 wide, then a one-cell right piece.
        topLeftImage.drawSmoothImage(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft - this.marginLeft - goalHalfWidth, topGoalY - 2, this.marginLeft, this.marginLeft, null);
        topCenterImage.drawImage(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft - goalHalfWidth, topGoalY - 2, goalHalfWidth * 2, this.marginLeft, null);
        topRightImage.drawSmoothImage(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft + goalHalfWidth, topGoalY - 2, this.marginLeft, this.marginLeft, null);
        bottomLeftImage.drawSmoothImage(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft - this.marginLeft - goalHalfWidth, this.fieldBottomY - this.marginLeft + 3, this.marginLeft, this.marginLeft, null);
        bottomCenterImage.drawSmoothImage(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft - goalHalfWidth, this.fieldBottomY - this.marginLeft + 3, goalHalfWidth * 2, this.marginLeft, null);
        bottomRightImage.drawSmoothImage(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft + goalHalfWidth, this.fieldBottomY - this.marginLeft + 3, this.marginLeft, this.marginLeft, null);
        // The four goal posts slant from the mouth edge on the end line to the goal edge one row
        // inside.
        this.drawColoredLine(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft + goalMouthHalfWidth, this.fieldBottomY, this.fieldLeftX + board.width / 2 * this.marginLeft + goalHalfWidth, this.fieldBottomY - 1 * this.marginLeft, this.borderColor);
        this.drawColoredLine(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft - goalMouthHalfWidth, this.fieldBottomY, this.fieldLeftX + board.width / 2 * this.marginLeft - goalHalfWidth, this.fieldBottomY - 1 * this.marginLeft, this.borderColor);
        this.drawColoredLine(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft + goalMouthHalfWidth, topGoalY, this.fieldLeftX + board.width / 2 * this.marginLeft + goalHalfWidth, topGoalY + this.marginLeft, this.borderColor);
        this.drawColoredLine(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft - goalMouthHalfWidth, topGoalY, this.fieldLeftX + board.width / 2 * this.marginLeft - goalHalfWidth, topGoalY + this.marginLeft, this.borderColor);
        this.drawColoredLine(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft - goalMouthHalfWidth, this.fieldBottomY, this.fieldLeftX + board.width / 2 * this.marginLeft + goalMouthHalfWidth, this.fieldBottomY, this.borderColor);
        this.drawColoredLine(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft - goalMouthHalfWidth, topGoalY, this.fieldLeftX + board.width / 2 * this.marginLeft + goalMouthHalfWidth, topGoalY, this.borderColor);
        // Goal lines on rows 1 and height-2 run from the corner cut to the goal edge on each side.
        this.drawColoredLine(graphics, this.fieldLeftX + cornerCut, this.fieldBottomY - this.marginLeft, this.fieldLeftX + board.width / 2 * this.marginLeft - goalHalfWidth, this.fieldBottomY - this.marginLeft, this.borderColor);
        this.drawColoredLine(graphics, this.fieldLeftX + cornerCut, this.fieldBottomY - (board.height - 2) * this.marginLeft, this.fieldLeftX + board.width / 2 * this.marginLeft - goalHalfWidth, this.fieldBottomY - (board.height - 2) * this.marginLeft, this.borderColor);
        this.drawColoredLine(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft + goalHalfWidth, this.fieldBottomY - this.marginLeft, this.fieldLeftX + board.width * this.marginLeft - cornerCut, this.fieldBottomY - this.marginLeft, this.borderColor);
        this.drawColoredLine(graphics, this.fieldLeftX + board.width / 2 * this.marginLeft + goalHalfWidth, this.fieldBottomY - (board.height - 2) * this.marginLeft, this.fieldLeftX + board.width * this.marginLeft - cornerCut, this.fieldBottomY - (board.height - 2) * this.marginLeft, this.borderColor);
        // The corner diagonals join each goal line to its side line, each cut spanning cornerSize
        // cells along both.
        if (board.settings.cornerSize > 0) {
            // diagonal corner cut-offs
            this.drawColoredLine(graphics, this.fieldLeftX + board.width * this.marginLeft, this.fieldBottomY - (board.height - 2) * this.marginLeft + cornerCut, this.fieldLeftX + board.width * this.marginLeft - cornerCut, this.fieldBottomY - (board.height - 2) * this.marginLeft, this.borderColor);
            this.drawColoredLine(graphics, this.fieldLeftX, this.fieldBottomY - (board.height - 2) * this.marginLeft + cornerCut, this.fieldLeftX + cornerCut, this.fieldBottomY - (board.height - 2) * this.marginLeft, this.borderColor);
            this.drawColoredLine(graphics, this.fieldLeftX + board.width * this.marginLeft, this.fieldBottomY - 1 * this.marginLeft - cornerCut, this.fieldLeftX + board.width * this.marginLeft - cornerCut, this.fieldBottomY - this.marginLeft, this.borderColor);
            this.drawColoredLine(graphics, this.fieldLeftX, this.fieldBottomY - 1 * this.marginLeft - cornerCut, this.fieldLeftX + cornerCut, this.fieldBottomY - this.marginLeft, this.borderColor);
        }

        graphics.setColor(this.gridColor);

        // Draws a one-pixel dot at each inner grid point, leaving out points inside the cut
        // corners.
        for(int col = 1; col < board.width; ++col) {
            for(int row = 1; row < board.height - 1; ++row) {
                int cornerSize = board.settings.cornerSize;
                // Each sum is a point's taxicab distance from one field corner. Example:
                // cornerSize 2 leaves out (1,1), since 1+1 is not above 2, but keeps (2,1).
                if (col + row > cornerSize && board.width - col + row > cornerSize && col + board.height - 1 - row > cornerSize && board.width - col + board.height - 1 - row > cornerSize) {
                    graphics.fillRect(this.fieldLeftX + col * this.marginLeft, this.fieldBottomY - row * this.marginLeft, 1, 1);
                }
            }
        }

        // With drawAll at 0, each loop below covers columns 0..width-1 and rows 0..height-1.
        int drawAll = 0;
        int startCol = drawAll != 0 ? -1 : 0;
        int startRow = drawAll != 0 ? 0 : 0;
        int endCol = board.width + (drawAll != 0 ? 1 : 0);
        int endRow = board.height + (drawAll != 0 ? 0 : 0);

        // plain edges that are not part of the played path
        for(int col = startCol; col < endCol; ++col) {
            for(int row = startRow; row < endRow; ++row) {
                for(int side = 0; side < 4; ++side) {
                    // Side 3 is read one row higher (side/3 is 1 only for side 3), so the
                    // down-right diagonal is kept at its upper end.
                    int owner = board.getCellOwner(col, row + side / 3, side);
                    boolean highlighted = board.isCellHighlighted(col, row + side / 3, side);
                    // Only edges with owner 1 or 2 that are not highlighted are drawn here;
                    // highlighted ones are drawn by the next two loops.
                    if ((drawAll != 0 || owner != 0 && owner <= 2) && !highlighted) {
                        int x1 = this.originX + col * this.stepX;
                        int y1 = this.originY + row * this.stepY;
                        int x2 = this.originX + col * this.stepX;
                        int y2 = this.originY + row * this.stepY;
                        // Side 0 runs to the next row, side 1 diagonally to the next column and
                        // row, side 2 to the next column, and side 3 from the next row down to the
                        // next column.
                        if (side == 0) {
                            y2 += this.stepY;
                        } else if (side == 1) {
                            y2 += this.stepY;
                            x2 += this.stepX;
                        } else if (side == 2) {
                            x2 += this.stepX;
                        } else if (side == 3) {
                            y1 += this.stepY;
                            x2 += this.stepX;
                        }

                        // With drawAll at 0 only owners 1 and 2 get here, and both use
                        // borderColor.
                        this.drawColoredLine(graphics, x1, y1, x2, y2, owner == 0 ? Color.yellow : (owner == 1 ? this.borderColor : (owner == 2 ? this.borderColor : (owner == 3 ? Color.blue : Color.magenta))));
                    }
                }
            }
        }

        int lastMove = board.lastMove;

        // path segments of the other player first, so the last mover's segments end up on top
        for(int col = startCol; col < endCol; ++col) {
            for(int row = startRow; row < endRow; ++row) {
                for(int side = 0; side < 4; ++side) {
                    int owner = board.getCellOwner(col, row + side / 3, side);
                    if (board.isCellHighlighted(col, row + side / 3, side)) {
                        int x1 = this.originX + col * this.stepX;
                        int y1 = this.originY + row * this.stepY;
                        int x2 = this.originX + col * this.stepX;
                        int y2 = this.originY + row * this.stepY;
                        if (side == 0) {
                            y2 += this.stepY;
                        } else if (side == 1) {
                            y2 += this.stepY;
                            x2 += this.stepX;
                        } else if (side == 2) {
                            x2 += this.stepX;
                        } else if (side == 3) {
                            y1 += this.stepY;
                            x2 += this.stepX;
                        }

                        // lastMove ^ 3 turns 1 into 2 and 2 into 1; when lastMove is neither,
                        // every highlighted edge is drawn in this pass.
                        if (owner == (lastMove ^ 3) || lastMove < 1 || lastMove > 2) {
                            this.drawThickLine(graphics, x1, y1, x2, y2, owner == 2 ? this.player2Color : this.player1Color);
                        }
                    }
                }
            }
        }

        for(int col = startCol; col < endCol; ++col) {
            for(int row = startRow; row < endRow; ++row) {
                for(int side = 0; side < 4; ++side) {
                    int owner = board.getCellOwner(col, row + side / 3, side);
                    // Second pass: edges owned by the last mover, drawn over the first pass.
                    if (board.isCellHighlighted(col, row + side / 3, side) && owner == lastMove) {
                        int x1 = this.originX + col * this.stepX;
                        int y1 = this.originY + row * this.stepY;
                        int x2 = this.originX + col * this.stepX;
                        int y2 = this.originY + row * this.stepY;
                        if (side == 0) {
                            y2 += this.stepY;
                        } else if (side == 1) {
                            y2 += this.stepY;
                            x2 += this.stepX;
                        } else if (side == 2) {
                            x2 += this.stepX;
                        } else if (side == 3) {
                            y1 += this.stepY;
                            x2 += this.stepX;
                        }

                        this.drawThickLine(graphics, x1, y1, x2, y2, owner == 2 ? this.player2Color : this.player1Color);
                    }
                }
            }
        }

        Color ballColor = board.lastMove == 1 ? this.player1Color : this.player2Color;
        int ballScreenX = this.originX + board.ballX * this.stepX;
        int ballScreenY = this.originY + board.ballY * this.stepY;
        // While a move is possible and a direction is hovered, a thick line in the current seat's
        // colour previews the move, and the ball is drawn at its far end.
        if (this.game.canMakeMove() && this.hoverIndex != -1) {
            int fromX = ballScreenX;
            int fromY = ballScreenY;
            ballScreenX += SoccerBoardGame.DIR_DX[this.hoverIndex] * this.stepX;
            ballScreenY += SoccerBoardGame.DIR_DY[this.hoverIndex] * this.stepY;
            this.drawThickLine(graphics, fromX, fromY, ballScreenX, ballScreenY, board.currentSeat == 1 ? this.player1Color : this.player2Color);
        }

        // The ball image follows lastMove, as player1Image only when lastMove is 1; no ball is
        // drawn when the image is missing.
        WingImage ballImage = board.lastMove == 1 ? this.player1Image : this.player2Image;
        if (ballImage != null) {
            ballImage.drawImage(graphics, ballScreenX - ballImage.getWidth() / 2, ballScreenY - ballImage.getHeight() / 2, null);
        }

    }

    // picks the open direction closest to the angle between the ball and the pointer
    private void updateHover(Point point) {
        SoccerBoardGame board = this.game.getBoard();
        // Pointer offset from the ball's screen position, in screen pixels with y growing
        // downward.
        int dx = -(this.originX + board.ballX * this.stepX) + point.x;
        int dy = -(this.originY + board.ballY * this.stepY) + point.y;
        int angle;
        // A vertical pointer offset is set to 90 directly, so atan never divides by zero;
        // otherwise angle is 0..90 degrees.
        if (dx == 0) {
            angle = 90;
        } else {
            angle = (int)(180.0 * Math.atan(Math.abs((double) dy) / Math.abs((double) dx)) / 3.141592653589793);
        }

        int heading;
        // Builds a bearing clockwise from straight up: right is 90, down 180, left 270.
        if (dx >= 0 && dy >= 0) {
            heading = 90 + angle;
        } else if (dx < 0 && dy >= 0) {
            heading = 270 - angle;
        } else if (dx < 0 && dy < 0) {
            heading = 270 + angle;
        } else {
            heading = 90 - angle;
        }

        // Seat 2 sees the board turned, so the bearing is turned back by 180 to match board
        // directions.
        if (board.currentSeat == 2) {
            heading += 180;
        }

        heading %= 360;
        // Rounds the bearing to the nearest 45-degree sector. Example: heading 100 gives 200/45 =
        // 4, then (4+1)%16/2 = 2; heading 350 gives 15, which wraps to 0.
        int direction = heading * 2 / 45;
        direction = (direction + 1) % 16 / 2;
        // When the rounded sector is blocked, neighbours one to four steps away are tried, nearer
        // steps first.
        if (!board.isFreeDirection(direction)) {
            int step;
            for(step = 1; step <= 4; ++step) {
                int leftDirection = (direction + 8 - step) % 8;
                int rightDirection = (direction + step) % 8;
                int firstChoice;
                int secondChoice;
                // Signed bearing minus sector centre, in -180..179. Example: heading 80, sector 2
                // (90) gives -10, so the counter-clockwise neighbour is tried first.
                if ((heading - direction * 45 + 540) % 360 - 180 < 0) {
                    firstChoice = leftDirection;
                    secondChoice = rightDirection;
                } else {
                    firstChoice = rightDirection;
                    secondChoice = leftDirection;
                }

                if (board.isFreeDirection(firstChoice)) {
                    direction = firstChoice;
                    break;
                }

                if (board.isFreeDirection(secondChoice)) {
                    direction = secondChoice;
                    break;
                }
            }

            // No free direction within four steps: the method returns and hoverIndex keeps its old
            // value.
            if (step == 5) {
                int noDirection = -1;
                return;
            }
        }

        // Repaints only when the hovered direction changes, so pointer moves within one sector
        // cause no redraw.
        if (direction != this.hoverIndex) {
            this.hoverIndex = direction;
            this.repaint();
        }

    }

    protected void wingProcessMouseEvent(MouseEvent mouseEvent) {
        // Each branch first checks that a move can be made now; entering, moving and dragging all
        // refresh the hover direction.
        int id = mouseEvent.getID();
        if (id == MouseEvent.MOUSE_ENTERED) {
            if (this.game.canMakeMove()) {
                updateHover(mouseEvent.getPoint());
            }
        } else if (id == MouseEvent.MOUSE_EXITED) {
            if (this.game.canMakeMove()) {
                this.hoverIndex = -1;
                this.repaint();
            }
        } else if (id == MouseEvent.MOUSE_PRESSED) {
            if (this.game.canMakeMove() && this.hoverIndex != -1) {
                // hoverIndex is cleared after the move is passed on, so a second press does
                // nothing until the pointer chooses again.
                this.game.playMove(this.hoverIndex);
                this.hoverIndex = -1;
            }
        } else if (id == MouseEvent.MOUSE_DRAGGED) {
            if (this.game.canMakeMove()) {
                updateHover(mouseEvent.getPoint());
            }
        } else if (id == MouseEvent.MOUSE_MOVED && this.game.canMakeMove()) {
            updateHover(mouseEvent.getPoint());
        }
    }
}
