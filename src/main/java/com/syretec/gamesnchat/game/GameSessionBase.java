package com.syretec.gamesnchat.game;

import com.syretec.gamesnchat.GamesChatConnection;
import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingSkin;
import com.syretec.javux.wings.WingTimer;

import java.util.Vector;

/**
 * Base for one game table window. Subclasses supply the title, setup form, board canvas and error
 * display. Handlers change the context and then call updateViews, which redraws only the parts
 * whose dirty bits are set.
 */
public abstract class GameSessionBase {

	/**
	 * Session context shared between view and network operations.
	 */
	public final TableGame context;

	/**
	 * Associated game session.
	 */
	public final GamesManager session;

	/**
	 * Utility for handling network operations.
	 */
	protected GameMessageHandler messageHandler;

	/**
	 * Determines if session is closed or not.
	 */
	public boolean closed = false;

	/**
	 * View component for game session.
	 */
	public final GamePanel2 view;

	/**
	 * View component for game play.
	 */
	protected final GamePanel boardView;

	/**
	 * Waiting view component for game play.
	 */
	protected final GameOptionsPanel waitingView;

	/**
	 * Component for drawing the board.
	 */
	protected final GameBoardComponent boardCanvas;

	/**
	 * State remembered by the owner on reconnect, restored
	 * when the pending game resumes.
	 */
	private GameState savedState;

	/**
	 * Indicates the game is restoring itself.
	 */
	protected boolean restoring;

	/**
	 * List of current users.
	 */
	protected Vector users = new Vector();

	/**
	 * Game clock.
	 */
	public final WingTimer timer;

	/**
	 * Set true to block letting user make a move.
	 */
	public boolean dirty;

	/**
	 * A nonzero value is sent as a move by loadGame, then reset to 0 whether or not it was sent.
	 */
	protected int pendingMove;

	/**
	 * Constructor for game session.
	 * @param session The session instance.
	 * @param state An object contains game settings, game state and controlling players.
	 */
	public GameSessionBase(GamesManager session, TableGame state) {
		// keep a reference to the session
		this.session = session;

		// initialize data
		this.context = state;
		// The current user is the first entry until loadGame rebuilds the list from the server
		// tree.
		users.addElement(getUserId());

		// create view
		boardView = createBoardView();
		// These factory methods run inside the base constructor, before subclass fields are
		// initialised, so overrides must not depend on subclass state.
		waitingView = createWaitingView();
		boardCanvas = createBoardCanvas();
		view = new GamePanel2(this);
		timer = new WingTimer(1000, true, view);

		// display view based on state
		if (state.isIdle()) {
			// An idle table shows the setup form, refreshed so it reflects the current settings.
			waitingView.refreshFromSetup();
			view.setTopComponent(waitingView);
		} else {
			view.setTopComponent(boardView);
		}
	}

	/**
	 * Counts down the bank and clock of occupied seats only. Bit 1024 (seat refresh) is marked and
	 * views are updated only when some value changed.
	 */
	public void tickClocks() {
		long time = System.currentTimeMillis();
		boolean ticked = false;

		for (int i = 0; i < context.players.length; i++) {
			if (!context.players[i].isOccupied()) {
				continue;
			}

			// A deadline of 0 means the timer is stopped. A bank or clock at 1 second or less is
			// no longer updated here.
			if(context.players[i].bankDeadline > 0 && context.players[i].bankSeconds > 1) {
				context.players[i].updateBank(time);
				context.markDirty(1024);
				ticked = true;
			}

			if (context.players[i].clockDeadline > 0 && context.players[i].clockSeconds > 1  ){
				context.players[i].updateClock(time);
				context.markDirty(1024);
				ticked = true;
			}
		}

		// update the display
		if (ticked) {
			updateViews();
		}
	}

	/**
	 * Get the title of the game window.
	 * @return The game title.
	 */
	public abstract String getTitle();

	/**
	 * Get the game context.
	 */
	public TableGame getContext() {
		return context;
	}

	/**
	 * Called during session construction to create waiting view component.
	 * Waiting view is used to show the setup form before a player has started
	 * the game.
	 */
	protected abstract GameOptionsPanel createWaitingView();

	/**
	 * Called during session construction to create board canvas component.
	 */
	protected abstract GameBoardComponent createBoardCanvas();

	/**
	 * Called during session construction to create board view component.
	 */
	protected GamePanel createBoardView() {
		return new GamePanel(this);
	}

	/**
	 * Get the user id of current user.
	 */
	protected String getUserId() {
		return session.getUserName();
	}

	/**
	 * Get Language resources.
	 */
	public Lang getLang() {
		return session.getLang();
	}

	/**
	 * Get associated board view.
	 */
	public GamePanel getBoardView() {
		return boardView;
	}

	/**
	 * Called by session when it is ready to show the window.
	 */
	public void showDialog() {
		// show the window and initialize title
		session.client.addPlayerPanel(
			this,
			view,
			getTitle(),
			WingSkin.getImage(session.factory.getSpeciesName(), "sample", null));
		updateTitle();
	}

	/**
	 * Called by session when it is ready to close the window.
	 */
	public void hideDialog() {
		session.client.addTopBar(view);
	}

	/**
	 * Called by network driver to get a game protocol.
	 */
	public GameMessageHandler createProtocol(GamesChatConnection connection) {
		messageHandler = new GameMessageHandler(connection, context.gameId, this);
		return messageHandler;
	}

	/**
	 * Get the game protocol.
	 */
	public GameMessageHandler getProtocol() {
		return messageHandler;
	}

	/**
	 * Called by ui framework when user clicks the close button.
	 */
	public void onClose() {
		// send exit first as we will unregister after exiting
		messageHandler.sendGameExit();
		// close the game session
		close();
	}

	/**
	 * Cancel the session and release it's resources.
	 */
	public void close() {
		// kill the clock
		timer.stop();
		// mark the session is closed
		closed = true;
		// close the window and unregister listener
		session.client.addBottomBar(view);
		// unregister the session
		session.removeGame(this);
	}

	/**
	 * Create a new game over the session's existing connection.
	 */
	public void createGame(int time, int kind) {
		// update local fields
		context.gameTime = time;
		context.gameKind = kind;

		// determine the selected option
		String moveId = context.saveState().gameId;

		// write options into the tree
		PropTree options = messageHandler.createOptionsTree();
		context.saveSettings(options);

		// create option node or refer to the option id
		if(moveId == null || restoring) {
			// create option node
			PropTree option = options.insertNode("option", null);
			// The full state is embedded when it has no server id yet or a suspended game is being
			// restored. Otherwise a reference through option.id is sent.
			context.saveState().load(option);
        } else {
			// refer to the option id
			options.setString("option.id", moveId);
        }

		// send options to remote driver
		messageHandler.sendSetOptions(options);
		// switch back to dirty mode
		setDirty(true);
		// reset contexts and restart session
		context.restartWith(getUserId());
		// clear the remembered state
		savedState = null;
		// switch to the board view
		view.setTopComponent(getBoardView());
		// The screen stays blocked by setDirty(true) until a server reply calls setDirty(false).
		updateViews();
	}

	/**
	 * Advance the state after game is loaded.
	 */
	public void advanceState() {
		// An idle table closes the session, and the exit message is sent first. A pending table
		// becomes waiting and gets its remembered state back.
		if (context.state == GameState2.STATE_IDLE) {
			onClose();
		} else {
			// resume a pending game
			if (context.state == GameState2.STATE_PENDING) {
				context.state = GameState2.STATE_WAITING;
				// 48 = 32 + 16, which revalidates and repaints the board canvas.
				context.markDirty(48);
				// restore the remembered state
				if (savedState != null) {
					restoreState(savedState, true);
				}
				// Cleared even when null, so a remembered state is applied at most once.
				savedState = null;
			}
			view.setTopComponent(getBoardView());
			updateViews();
		}
	}

	/**
	 * Restore to a specific move at a desired time.
	 */
	public void restoreState(GameState state, boolean incremental) {
		context.restoreState(state, incremental);
		// The option title is looked up only for a non-null id. With no id, optionValue keeps its
		// previous text.
		context.optionId = context.saveState().gameId;
		if(context.optionId != null) {
			GameRecord option =  session.getOrCreateOption(context.optionId);
			context.optionValue = option.title;
		}
		// Only an incremental restore ends restoring mode.
		if (incremental) {
			restoring = false;
		}
		updateViews();
	}

	/**
	 * Go back to the options view. If the game is not finished and the
	 * current user is the owner, remember the current state and finish the game.
	 */
	public void onReconnect() {
		// go back to options
		view.setTopComponent(waitingView);

		// remember the current game
		if (!context.isPlaying()) {
			if (context.ownerId.equals(getUserId())) {
				// the owner remembers the state
				restoring = false;
				// The state is captured before finishGame so the unfinished position is what gets
				// remembered.
				savedState = context.saveState();
				context.finishGame();
			}
		}

		// update the screen
		waitingView.refreshFromSetup();
		updateViews();
	}

	/**
	 * Load the previous state of a match to suspend a game.
	 */
	protected void suspend() {
		// suspend the current game
		restoring = true;

		// clear restored option values
		waitingView.clearPreset();

		// if the remembered state is the current one
		if (savedState == context.saveState()) {
			// make a clone the state, or it will be overwritten
			context.restoreState(context.saveState().copy(), false);
			// The copy above is made only when savedState is the very object the context holds
			// (reference comparison). This keeps the remembered state apart from later edits.
			context.optionId = context.saveState().gameId;
			if(context.optionId != null) {
				GameRecord option =  session.getOrCreateOption(context.optionId);
				context.optionValue = option.title;
			}
		}
	}

	/**
	 * Freeze or defreeze the screen.
	 */
	protected void setDirty(boolean value) {
		dirty = value;
		// 10240 = 8192 + 2048, which refreshes the session buttons and the chat.
		context.markDirty(10240);
	}

	/**
	 * Dirty bits: 256 board buttons, 1024 seats, 2048 chat, 32 revalidate, 16 repaint, 4096 result
	 * message, 8192 session buttons. Bit 128 must stay before 32 and 16, because it sets them for
	 * the same pass.
	 */
	public void updateViews() {
		if((context.consumeDirty(256))) {
			boardView.updateButtons();
		}

		if((context.consumeDirty(1024))) {
			boardView.refreshSeats();
		}

		if((context.consumeDirty(2048))) {
			boardView.updateEnabled();
		}

		if((context.consumeDirty(128))) {
			if (boardCanvas.isInteractive()) {
				context.markDirty(48);
			}
		}

		if((context.consumeDirty(32))) {
			boardCanvas.revalidateAndRepaint();
		}

		if((context.consumeDirty(16))) {
			boardCanvas.repaint();
		}

		if((context.consumeDirty(4096))) {
			showResult();
		}

		if((context.consumeDirty(8192))) {
			updateButtons();
		}
	}

	/**
	 * Set the state of controlling screen fields.
	 */
	protected void updateButtons() {
		view.setButtonsEnabled(!dirty, !dirty);
	}

	/**
	 * Determines if the opponent offered a draw.
	 */
	protected boolean isDrawOffered() {
		// currentSeat is 1-based. SEAT_NONE is excluded before it is used as an index, so
		// currentSeat 2 reads players[1].
		return context.isPlaying()
			&& context.drawOffered == 1
			&& context.currentSeat != TableGame.SEAT_NONE
			&& context.players[context.currentSeat - 1].ready
			&& !context.players[context.currentSeat - 1].away;
	}

	/**
	 * Update message box based on the last move.
	 */
	protected void showResult() {
			// update message box
			Lang lang = getLang();
			StringBuffer b = new StringBuffer();
			if (context.isResult()) {
				if (context.lastMove == 300) {
					b.append(lang.get("Tie."));
				} else if (context.lastMove == 200) {
					b.append(lang.get("Draw."));
				} else {
					// get winner's nick
					int index = context.lastMove - 300 - 1;
					if (index >= 0 && index < context.players.length) {
						String s = context.players[index].alias;
						if (s != null) {
							b.append(lang.get("The winner is ??1.", s));
						}
					}
				}

				// set the drawing message
				if (b.length() > 0) {
					view.showMessage(b.toString());
				} else {
					view.clearMessages();
				}
			} else if (isDrawOffered()) {
				view.showMessage(
					lang.get("Opponent offer a draw. Do you accept?"),
					lang.get("Yes"),
					lang.get("No"));
			} else if (context.isPlaying() && context.drawOffered == 2) {
				view.showMessage(lang.get("Draw rejected."));
			} else {
				// clear messages
				view.clearMessages();
			}
	}

	/**
	 * Asks the server for a seat (playerDown).
	 * @param seat The 1-based seat.
	 */
	public void sitDown(int seat) {
		messageHandler.sendPlayerDown(seat);
		// block screen
		setDirty(true);	
		updateViews();
	}

	/**
	 * Leaves the seat (playerUp).
	 */
	public void standUp() {
		messageHandler.sendPlayerUp();
		// block screen
		setDirty(true);
		updateViews();
	}

	/**
	 * Quits the running game (playerQuit).
	 */
	public void quitGame() {
		// send a packet to driver
		messageHandler.sendPlayerQuit();
		// block screen
		setDirty(true);
		updateViews();
	}

	/**
	 * Asks to swap the players (swapPlayers).
	 */
	public void requestSwap() {
		// send a packet to driver
		messageHandler.sendSwapPlayers();
		// block screen
		setDirty(true);
		updateViews();
	}

	/**
	 * Presses Start: this seat is ready (start).
	 */
	public void startGame() {
		// send a packet to server
		messageHandler.sendStart();
		// block UI
		setDirty(true);
		updateViews();
	}

	/**
	 * Offers a draw (draw 1).
	 */
	public void offerDraw() {
		// The second argument is true only for tables with more than two seats.
		messageHandler.sendDraw(1, context.players.length > 2);
		// block UI
		setDirty(true);
		updateViews();
	}

	/**
	 * Answers a draw offer: seat 1 accepts, any other seat declines.
	 */
	public void joinSeat(int seat) {
		// This acts only while drawOffered is 1. Seat 1 is sent as 1 and every other seat as 2.
		if(context.drawOffered == 1) {
			messageHandler.sendDraw(seat == 1 ? 1 : 2, context.players.length > 2);
			setDirty(true);
			updateViews();
		}
	}

	/**
	 * Recalculate all parameters and draw proper views.
	 */
	public void loadGame(PropTree current) throws SeqMismatchException {
		// A null tree is rejected before any state changes.
		if(current == null) {
			throw new SeqMismatchException();
		}
		
		// add reference to all users
		users.removeAllElements();
		// Keys "user.1", "user.2", ... are read until the first missing one.
		for(int i=1; ;i++) {
			String userId = current.getString("user." + i);
			if(userId == null) {
				break;
			} else {
				users.addElement(userId);
			}
		}
		
		// load game states from the tree
		context.loadState(current, false);

		// parse game settings
		context.restoreState(session.parseOption(current), true);
		context.optionId = context.saveState().gameId;
		if(context.optionId != null) {
			GameRecord option =  session.getOrCreateOption(context.optionId);
			context.optionValue = option.title;
		}

		// load time and score box states from the tree
		context.loadFromTree(current, getUserId());

		// The block is cleared before the pending move, so sitDown can set it again.
		setDirty(false);
		updateViews();
		// The pending move is sent only while the game is not in play and the current user holds
		// no seat, since findPlayerIndex returns 0 for no seat.
		if (pendingMove != 0) {
			if (!context.isPlaying()
				&& context.findPlayerIndex(getUserId()) == 0) {
				sitDown(pendingMove);
			}
			pendingMove = 0;
		}

		// if player haven't started the game, update game setup
		if (view.getTopComponent() == waitingView) {
			waitingView.refreshFromSetup();
		}
	}

	/**
	 * Set the game state to waiting and wait the match to begin.
	 */
	public void applyOption(PropTree settings) {
		// remember whether no seat was taken yet (createGame has already left the idle state)
		boolean incremental = context.countOccupiedSeats() == 0;

		// apply game settings
		String moveId = settings.getString("option.id");
		// A missing option.id clears the gameId of the saved state.
		context.saveState().gameId = moveId;
		context.optionId = context.saveState().gameId;
		if(context.optionId != null) {
			GameRecord option =  session.getOrCreateOption(context.optionId);
			context.optionValue = option.title;
		}
		// The option is registered only after its id has been written into the state.
		session.registerOption(context.saveState());

		// update the screen
		context.markDirty(1024);
		setDirty(false);
		updateViews();

		// update waiting view
		if (view.getTopComponent() == waitingView) {
			waitingView.refreshFromSetup();
		}

		// take the first seat if the table was empty
		if (incremental) {
			// incremental was read before the settings changed. Only a table with no seat taken at
			// that point sends move 1 (playerDown 1).
			sitDown(1);
		}
	}

	/**
	 * Load game timer and other preferences from the server.
	 */
	public void applySettings(PropTree current) throws SeqMismatchException {
		// load game settings
		if(current == null) {
			throw new SeqMismatchException();
		}

		context.loadSettings(current, false);

		// apply game settings
		context.restoreState(session.parseOption(current), true);
		context.optionId = context.saveState().gameId;
		if(context.optionId != null) {
			GameRecord option =  session.getOrCreateOption(context.optionId);
			context.optionValue = option.title;
		}
		// Unlike createGame, the restart here is not tied to the current user.
		context.restartWith(null);
		updateViews();

		// update presets in waiting view
		if (view.getTopComponent() == waitingView) {
			waitingView.refreshFromSetup();
		}
	}

	/**
	 * Process the result of joining the game.
	 */
	public void handleStart(int code, String desc, boolean tell) {
		// Code 0 means the join succeeded. Any other code closes the session without showing the
		// window.
		if (code == 0) {
			// show the window and initialize title
			showDialog();
			// add user to list of users
			addUser(getUserId(), -1);
			updateViews();
			// write message to text field
			if (desc != null) {
				view.logArea.openSession(this.session.client.getConnection(), desc, tell);
			}
		} else {
			close();
		}
	}

	/**
	 * Add a new user to the list.
	 */
	public void addUser(String userId, int timeout) {
		users.addElement(userId);

		context.suspendPlayer(userId, timeout);

		updateViews();
	}

	/**
	 * Remove a user from the list.
	 */
	public void dropUser(String userId) throws SeqMismatchException {
		users.removeElement(userId);
		context.resumePlayer(userId);
		updateViews();
	}

	/**
	 * Take the specific seat.
	 */
	public void takeSeat(int turn, int coin) throws SeqMismatchException {
		context.seatNewPlayer(coin, getUserId(), getUserId());
		setDirty(false);
		updateViews();
	}
	/**
	 * Assign the specific seat to a user.
	 */
	public void assignSeat(String userId, int coin) throws SeqMismatchException {
		context.seatNewPlayer(coin, userId, getUserId());
		updateViews();
	}

	public void leaveSeat() throws SeqMismatchException {
		context.removePlayer(-1);
		setDirty(false);
		updateViews();
	}
	
	public void setSeat(int turn) throws SeqMismatchException {
		context.removePlayer(turn);
		updateViews();
	}

	/**
	 * A seat quit (playerQuit ack or echo); -1 stands for the local seat.
	 */
	public void onPlayerQuit(int seat) throws SeqMismatchException {
		context.kickPlayer(seat);
		setDirty(false);
		updateViews();
	}

	/**
	 * Remove an user from the list.
	 */
	public void kickUser(String userId) throws SeqMismatchException {
		// if it's me then exit the game
		if (getUserId().equals(userId)) {
			// A kick of the current user closes the session without sending an exit message.
			close();
		} else {
			users.removeElement(userId);
			context.leaveSeat(userId);
			setDirty(false);
			updateViews();
		}
	}

	/**
	 * The players were swapped (swapPlayers ack or echo): the seats rotate.
	 */
	public void onPlayersSwapped() throws SeqMismatchException {
		// Seats are not swapped while the game is in play.
		if(context.isPlaying()) {
			throw new SeqMismatchException();
		}
		// rotate player seats
		context.rotateSeats();
		setDirty(false);
		updateViews();
	}

    /**
     * A seat pressed Start (start ack or echo).
     */
    public void onPlayerStarted(int seat) throws SeqMismatchException {
		// -1 stands for the local seat. In that case the pending check is skipped.
		if(seat == -1) {
			seat = context.currentSeat;
		}
		// resume a pending game
		else if (context.allOthersReady(seat)) {
			if (context.state == GameState2.STATE_PENDING) {
				advanceState();
			}
		}

		// continue the game
		context.readyPlayer(seat);
		setDirty(false);
		updateViews();
    }

	/**
	 * The local move was accepted (moveAck).
	 */
	public void onMoveAccepted(String move) throws SeqMismatchException {
		setDirty(false);
		updateViews();
	}
	
	/**
	 * Applies another player's move (moveEho).
	 */
	public abstract void receiveMove(String move, String sender) throws SeqMismatchException;

	/**
	 * Add player information to records.
	 */
	public void onPlayerInfo(String n, int r) throws SeqMismatchException {
	}

	/**
	 * Set the turn mode of the current user.
	 */
	public void setPlayerRating(int rating) throws SeqMismatchException {
		// unblock the screen
		setDirty(false);

		context.setTurnMode(getUserId(), rating);
		updateViews();
	}

    /**
     * Set the turn mode of a user.
     */
    public void setUserRating(int rating, String userId) throws SeqMismatchException {
		context.setTurnMode(userId, rating);

		updateViews();
    }

	/**
	 * Change the owner of a room.
	 */
	public void setOwner(String userId) {
		context.ownerId = userId;
		// 2304 = 2048 + 256, which refreshes the chat and the board buttons.
		context.markDirty(2304);
		updateViews();
	}

	/**
	 * Reset the clocks of the seats in the mask and apply the mask.
	 * @param value bit field of seats.
	 */
	public void resetSeats(long value) {
		for (int i = 0; i < context.players.length; i++) {
			// Bit i of the mask selects seat i + 1. For example, mask 5 (binary 101) resets seats
			// 1 and 3.
			if ((value & (1 << i)) != 0) {
				setPlayerTime(i + 1, 0);
			}
		}
		context.setSeatMask(value, false);

		// update the view
		updateViews();
	}
	
	/**
	 * Set game timers for a player in the given seat.
	 */
	public void setPlayerTime(int turn, int time) {
		// turn is 1-based. A deadline of 0 stops tickClocks from counting this clock down.
		context.players[turn - 1].clockSeconds = time;
		context.players[turn - 1].clockDeadline = 0;
		context.markDirty(1024);
	}

	/**
	 * Show the game menu.
	 */
	public void showGameMenu() {
		// The menu exists only for standard games, where gameKind is 0.
		if(!context.isStandard()) {
			return;
		}
		
		RemoveUserDialog popup = new RemoveUserDialog(this);
		popup.populateAndShow();
	}
	
	/**
	 * Asks the server to remove the user from the game (removeUser).
	 */
	public void requestRemoveUser(String userId) {
		messageHandler.sendRemoveUser(userId);
		setDirty(true);
		updateViews();
	}

	/**
	 * @return true if player is allowed to move now.
	 */
	public boolean canMakeMove() {
		// A blocked screen forbids moving even on the user's own turn.
		return !dirty
			&& context.isMyTurn();
	}

	/**
	 * Check the game state and disable everything:
	 * button, table and time.
	 */
	public boolean isLocked() {
		return false;
	}
	
	/**
	 * Called by board canvas to get the player name.
	 */
	public String getPlayerName(int color) {
		return null;
	}

	public void updateTitle() {
		view.chatField.setBanner(messageHandler.client.getBanner(-1));
	}
}
