/*
 * Holds the eleven integer settings of a minesweeper game and keeps them in range: every
 * constructor call and every read from a PropTree ends in reset, which clamps the board, mine
 * count, division size and step count. createInstance copies the values, isSameKind compares all
 * of them, and load and save write and read them as integer keys of a PropTree, with DEFAULT
 * supplying each value absent from the tree.
 */
package com.syretec.gamesnchat.minesweeper;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.javux.proptree.PropTree;

/**
 * Minesweeper options. lose bits: 1 = an owned mine loses, 2 = a negative score loses. end is
 * 0, 1 or 2 (MinesweeperBoardGame.checkEnd); steps is the number of steps in a turn.
 */
public class MinesweeperOptions extends GameState
{
  /**
   * A 10-mine board of BOARD_DEFAULT by BOARD_DEFAULT cells with random start, no division and
   * divSize 2, free placing, one step per turn, end 0, no lose bits and a zero score; createEmpty
   * returns this one shared instance.
   */
  static final MinesweeperOptions DEFAULT = new MinesweeperOptions(
      MinesweeperBoardGame.BOARD_DEFAULT, MinesweeperBoardGame.BOARD_DEFAULT, 10,
      MinesweeperBoardGame.START_EMPTY, 0, 2, MinesweeperBoardGame.STEP_ZERO, 1, 0, 0, 0);

  public int boardX;
  public int boardY;
  public int mines;
  public int start;
  public int divType;
  public int divSize;
  public int step;
  public int steps;
  public int end;
  public int lose;
  public int initScore;

  public GameState createEmpty()
  {
    return DEFAULT;
  }

  public int getStatus()
  {
    return 1;
  }

  public MinesweeperOptions()
  {
  }

  public MinesweeperOptions(int boardX, int boardY, int mines, int start, int divType,
      int divSize, int step, int steps, int end, int lose, int initScore)
  {
    this.boardX = boardX;
    this.boardY = boardY;
    this.mines = mines;
    this.start = start;
    this.divType = divType;
    this.divSize = divSize;
    this.step = step;
    this.steps = steps;
    this.end = end;
    this.lose = lose;
    this.initScore = initScore;
    // Clamping here means even DEFAULT and every createInstance copy start within range.
    reset();
  }

  public GameState createInstance()
  {
    return new MinesweeperOptions(boardX, boardY, mines, start, divType, divSize, step, steps,
        end, lose, initScore);
  }

  protected boolean isSameKind(GameState state)
  {
    MinesweeperOptions o = (MinesweeperOptions) state;
    // The cast throws ClassCastException for any other GameState; all eleven fields must match.
    return boardX == o.boardX && boardY == o.boardY && mines == o.mines && start == o.start
        && divType == o.divType && divSize == o.divSize && step == o.step && steps == o.steps
        && end == o.end && lose == o.lose && initScore == o.initScore;
  }

  /**
   * Writes only the values that differ from DEFAULT; save reads missing keys back as DEFAULT.
   */
  public void load(PropTree tree)
  {
    // Options equal to DEFAULT add no key at all.
    if (boardX != DEFAULT.boardX) tree.setInteger("boardX", boardX);
    if (boardY != DEFAULT.boardY) tree.setInteger("boardY", boardY);
    if (mines != DEFAULT.mines) tree.setInteger("mines", mines);
    if (start != DEFAULT.start) tree.setInteger("start", start);
    if (divType != DEFAULT.divType) tree.setInteger("divType", divType);
    if (divSize != DEFAULT.divSize) tree.setInteger("divSize", divSize);
    if (step != DEFAULT.step) tree.setInteger("step", step);
    if (steps != DEFAULT.steps) tree.setInteger("steps", steps);
    if (end != DEFAULT.end) tree.setInteger("end", end);
    if (lose != DEFAULT.lose) tree.setInteger("lose", lose);
    if (initScore != DEFAULT.initScore) tree.setInteger("initScore", initScore);
  }

  public void save(PropTree tree)
  {
    boardX = tree.getInteger("boardX", DEFAULT.boardX);
    boardY = tree.getInteger("boardY", DEFAULT.boardY);
    mines = tree.getInteger("mines", DEFAULT.mines);
    start = tree.getInteger("start", DEFAULT.start);
    divType = tree.getInteger("divType", DEFAULT.divType);
    divSize = tree.getInteger("divSize", DEFAULT.divSize);
    step = tree.getInteger("step", DEFAULT.step);
    steps = tree.getInteger("steps", DEFAULT.steps);
    end = tree.getInteger("end", DEFAULT.end);
    lose = tree.getInteger("lose", DEFAULT.lose);
    initScore = tree.getInteger("initScore", DEFAULT.initScore);
    // Tree values are clamped afterwards, so a stored boardX of 50 becomes 30 and the mine count
    // then shrinks to fit.
    reset();
  }

  /**
   * Keeps the board within the options panel's range, fewer mines than cells (placeMinesRandomly
   * needs a free cell), and divSize and steps at least 1 (used as divisor and modulus).
   */
  public void reset()
  {
    boardX = TableGame.clamp(boardX, 2, 30);
    boardY = TableGame.clamp(boardY, 2, 30);
    // Runs after the board is clamped: a 2x2 board allows at most 3 mines, so at least one cell
    // stays free.
    mines = TableGame.clamp(mines, 0, boardX * boardY - 1);
    // A 30x8 board allows divSize 1 to 30.
    divSize = TableGame.clamp(divSize, 1, boardX > boardY ? boardX : boardY);
    steps = TableGame.clamp(steps, 1, MinesweeperBoardGame.MAX_STEPS);
  }
}
