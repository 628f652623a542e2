/*
 * Runs one table game for the chat server. Client packets enter handleRequest, are checked against
 * a running sequence number, and go by command to handlers that change the shared TableGame. Each
 * handler sends an ...Ack packet to the sender and an ...Eho packet to the other members, and a
 * handler rejects a request by throwing SeqMismatchException, which makes the session resend full
 * game state. After each request or timer tick, seat clocks are rescheduled, score links among
 * active players are updated, and a set stateChanged flag is pushed once to the room manager.
 * Untimed games that have an owner are published as text when the session empties, and
 * loadFromText rebuilds a session from such text.
 */
package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.battleships.BattleshipsSettings;
import com.syretec.gamesnchat.checkers.CheckersSettings;
import com.syretec.gamesnchat.chess.ChessOptions;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.gamesnchat.gomoku.GomokuSettings;
import com.syretec.gamesnchat.ludo.LudoOptions;
import com.syretec.gamesnchat.minesweeper.MinesweeperOptions;
import com.syretec.gamesnchat.reversi.ReversiSettings;
import com.syretec.gamesnchat.soccer.SoccerSettings;
import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.proptree.PropTreeDocReader;
import com.syretec.javux.proptree.PropTreeDocWriter;
import com.syretec.jj.Packet;
import com.syretec.server.chatroom.ChatHandler;
import com.syretec.server.chatroom.ClientConnection;
import com.syretec.server.chatroom.LocalizedText;
import com.syretec.server.chatroom.Member;
import com.syretec.server.chatroom.MirrorMember;
import com.syretec.server.chatroom.RoomHandler;
import com.syretec.server.chatroom.ServiceBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * game is read by nearly every method and is not assigned in this class, so it must be set before
 * any request, tick or state write reaches the session.
 */
public abstract class GameSession extends ServiceBase {

  protected RoomHandler roomManager;
  public TableGame game;
  /**
   * Starts at 1 and is advanced by nextSeq; a client either echoes it in "seq" or omits the field.
   */
  private int seqNumber;
  /**
   * Set by handlers and by any change of game.state, then cleared by flushState after one
   * sendGameUpdate, or by destroy.
   */
  private boolean stateChanged;
  /**
   * Per seat, whether that seat's clock deadline was nonzero at the last sendTimerUpdates, so that
   * call can detect when a clock starts or stops.
   */
  private boolean[] timerActive;
  /**
   * wasActive and lastActive record whether the game was playing at the last updateActivePlayers
   * call and which seats were active then.
   */
  private boolean wasActive;
  private boolean[] lastActive;

  /**
   * Holds ids removed by the owner with protect set; isRemoved reads it, and nothing in this class
   * clears it.
   */
  private Vector removedUsers;

  /**
   * Baseline for incremental writeState output; it is created by the first incremental call.
   */
  private GameStateCopy lastSnapshot;

  /**
   * Set by loadFromText, so saveState can remove the published listing of a game that no longer
   * qualifies for publishing.
   */
  private boolean hasDocument;

  /**
   * Option entry obtained from roomManager.acquireOption; its key goes out as option.id.
   */
  private LocalizedText currentOption;
  public ChatHandler chat;

  /**
   * playerCount sizes the per-seat arrays, which later loops index up to game.players.length, so
   * it must be at least that length.
   */
  public GameSession( RoomHandler manager, String gameKind,
      String sessionId, int playerCount, String type ) {

    super( manager.getServer(), gameKind, sessionId );
    removedUsers = new Vector();
    roomManager = manager;
    seqNumber = 1;
    chat = new ChatHandler( server, "chat."+sessionId );
    timerActive = new boolean[playerCount];
    lastActive = new boolean[playerCount];
  }

  /**
   * Does nothing; requests are only processed once a member exists, in handleRequest.
   */
  public void handleConnectionRequest( Packet packet, ClientConnection conn ) {

  }

  /**
   * A request that fails the seq check or is rejected by its handler counts against the member,
   * while a request that completes resets the member's counter to 0.
   */
  public void handleRequest( Packet packet, Member member ) {

    MirrorMember user = (MirrorMember) member;
    try {
      // -1 means the packet carries no seq, which skips the check; any other value must equal the
      // current seqNumber.
      int seq = packet.getInteger( "seq", -1 );
      if (seq != -1 && seq != seqNumber) {
        throw new SeqMismatchException();
      }
      // A state request reuses the mismatch path just to trigger sendGameState, so it also raises
      // the counter: three such requests in a row disconnect the member.
      if (packet.command.equals( "gameStateReq" )) { throw new SeqMismatchException(); }

      // Captured before dispatch so that a state change made by any handler marks the session
      // dirty at the next step.
      int oldState = game.state;

      if (packet.command.equals( "setOptions" )) { handleSetOptions( packet, user ); }
      else
      if (packet.command.equals( "gameExit" )) { exitPlayer( packet.sender, user ); }
      else
      if (packet.command.equals( "playerDown" )) { handlePlayerDown( packet, user ); }
      else
      if (packet.command.equals( "playerUp" )) { handlePlayerUp( packet.sender, user ); }
      else
      if (packet.command.equals( "playerQuit" )) { quitPlayer( packet.sender, user ); }
      else
      if (packet.command.equals( "removeUser" )) { handleRemoveUser( packet, user ); }
      else
      if (packet.command.equals( "swapPlayers" )) { handleSwapPlayers( packet, user ); }
      else
      if (packet.command.equals( "start" )) { handleStart( packet, user ); }
      else
      if (packet.command.equals( "move" )) { handleMove( packet, user ); }
      else
      if (packet.command.equals( "draw" )) { handleDraw( packet, user ); }

      if (oldState != game.state) { stateChanged = true; }
      // Runs even for unknown commands: first clocks that started or stopped are handled, then
      // score links, and only then is one update sent.
      sendTimerUpdates();
      updateActivePlayers();
      flushState();
    } catch( SeqMismatchException exc ) {
      // Counts consecutive failures. For example, a member sending three stale packets gets a
      // resync after the first and second, and is disconnected on the third.
      user.counter++;
      if (user.counter >= 3) {
        user.disconnect();
      } else {
        sendGameState( user );
      }
      // Returning here skips the counter reset below.
      return;
    }
    user.counter = 0;
  }

  /**
   * Runs the exit path for a member the service has dropped, without calling leave(); a
   * SeqMismatchException is ignored because there is no request to answer.
   */
  public void onUserRemoved( Member member ) {

    try {
      exitUser( member.getUserId(), (MirrorMember) member );
      updateActivePlayers();
      flushState();
    } catch( SeqMismatchException exc ) {}
  }

  /**
   * Closes the members and the chat, then tells the room manager to drop the game with its option
   * id and whether it was not idle. Clearing stateChanged keeps a pending flushState from sending
   * an update for the dropped game.
   */
  public void destroy() {

    super.disconnectAll();
    chat.disconnectAll();
    roomManager.removeGame( key,
        game.saveState().gameId, !game.isIdle() );
    stateChanged = false;
  }

  public void onEmpty() {

    super.onEmpty();
    saveState();
  }

  /**
   * An untimed game that has an owner is republished with its current board. Otherwise, a game
   * loaded from a document has its listing removed.
   */
  private void saveState() {

    if (game.hasNoTimeLimit() && game.ownerId != null) {
      publishState();
    } else if (hasDocument) {
      unpublish();
    }
  }

  /**
   * Once seqNumber passes Integer.MAX_VALUE the increment overflows to a negative number and is
   * reset to 1, so -1, the "no seq" marker, is never issued.
   */
  private void nextSeq() {

    seqNumber++;
    if (seqNumber < 1) { seqNumber = 1; }
  }

  private void stampSeq( Packet packet ) {

    packet.setInteger( "seq", seqNumber );
  }

  /**
   * Each branch returns, so the chained ifs act as else-ifs. An unknown type yields null.
   */
  public static GameSession createGame( String type, RoomHandler manager,
                                        String gameKind, String sessionId ) {
    if (type.equals( "soccer" )) {
      return new SoccerRoom( manager, gameKind, sessionId );
    } if (type.equals( "chess" )) {
      return new ChessRoom( manager, gameKind, sessionId );
    } if (type.equals( "checkers" )) {
      return new CheckersRoom( manager, gameKind, sessionId );
    } if (type.equals( "battleships" )) {
      return new BattleshipsGame( manager, gameKind, sessionId );
    } if (type.equals( "reversi" )) {
      return new ReversiRoom( manager, gameKind, sessionId );
    } if (type.equals( "gomoku" )) {
      return new GomokuGame( manager, gameKind, sessionId );
    } if (type.equals( "minesweeper" )) {
      return new MinesweeperRoom( manager, gameKind, sessionId );
    } if (type.equals( "ludo" )) {
      return new LudoGame( manager, gameKind, sessionId );
    }
    return null;
  }

  /**
   * Uses the same type strings as createGame but returns the rules object only, or null for an
   * unknown type.
   */
  public static GameState createGameRules( String type ) {

    GameState state;
    if (type.equals( "soccer" )) {
      state = new SoccerSettings();
    } else
    if (type.equals( "chess" )) {
      state = new ChessOptions();
    } else
    if (type.equals( "checkers" )) {
      state = new CheckersSettings();
    } else
    if (type.equals( "battleships" )) {
      state = new BattleshipsSettings();
    } else
    if (type.equals( "reversi" )) {
      state = new ReversiSettings();
    } else
    if (type.equals( "gomoku" )) {
      state = new GomokuSettings();
    } else
    if (type.equals( "minesweeper" )) {
      state = new MinesweeperOptions();
    } else
    if (type.equals( "ludo" )) {
      state = new LudoOptions();
    } else
    {
      state = null;
    }
    return state;
  }

  /**
   * tick compares each deadline with its own time argument, so a call that arrives before a
   * deadline leaves that seat untouched.
   */
  private void scheduleTimer( long moment ) {
    server.scheduleTick( this, moment );
  }

  /**
   * Checks every seat against timeMs and handles two cases. A seat whose quit countdown
   * (bankDeadline) is running loses its seat if that countdown or its move clock has expired. A
   * seat with only its move clock expired is collected into a bitmask and passed to handleTimeout.
   */
  public void tick( long timeMs ) {

    long timeouts = 0;
    for (int i = 0; i < game.players.length; i++) {
      // Requires a running bank countdown and then either deadline past due.
      if (game.players[i].bankDeadline > 0 && ( game.players[i].bankDeadline <= timeMs ||
                (game.players[i].clockDeadline > 0 && game.players[i].clockDeadline <= timeMs) )) {
        game.players[i].bankSeconds = 0;
        game.players[i].bankDeadline = 0;
        try {
          // While the game is playing the seat is kicked. Otherwise an occupied seat's user is
          // exited, with null as sender because no member made the request.
          if (game.isPlaying()) { quitSeat( i+1, null ); } else
          if (game.players[i].isOccupied()) { exitPlayer( game.players[i].userName, null ); }
        } catch( SeqMismatchException exc ) {}
        // If nobody is left the session is destroyed, and the method returns without flushing the
        // destroyed game.
        if (getUserCount() == 0) {
          destroy();
          return;
        }
      } else {
        if (game.players[i].clockDeadline > 0 && game.players[i].clockDeadline <= timeMs) {
          game.players[i].clockSeconds = 0;
          game.players[i].clockDeadline = 0;
          // Seat i sets bit i. For example, if seats 1 and 3 time out in the same tick, timeouts
          // is 5.
          timeouts |= (1 << i);
        }
      }
    }
    if (timeouts != 0) { handleTimeout( timeouts ); }
    updateActivePlayers();
    flushState();
  }

  /**
   * Looks for clocks that started or stopped. A clock that stopped since the last call has its
   * remaining seconds sent to everyone in a single "timer" packet under player.N.time. A clock
   * that started gets a tick scheduled at its deadline.
   */
  private void sendTimerUpdates() {

    Packet packet = null;
    for (int i = 0; i < game.players.length; i++) {
      if (game.players[i].clockDeadline == 0) {
        if (timerActive[i]) {
          if (packet == null) { packet = new Packet( "timer" ); }
          packet.setInteger( "player."+(i+1)+".time", game.players[i].clockSeconds );
        }
      } else
      if (!timerActive[i]) {
        scheduleTimer( game.players[i].clockDeadline );
      }
      timerActive[i] = (game.players[i].clockDeadline != 0);
    }
    if (packet != null) { broadcastExcept( packet, null ); }
  }

  private void updateActivePlayers() {

    // Standard games keep no score links.
    if (game.isStandard()) { return; }

    if (wasActive) {
      boolean changed = false;
      for (int i = 0; i < game.players.length; i++) {
        // Leaves true only for seats that were active before and are inactive now. For example,
        // with [T,T,T] before and seat 2 dropped out, the result is [F,T,F].
        lastActive[i] &= !game.isSeatActive( i+1 );
        changed |= lastActive[i];
      }
      if (changed) { notifyLinks( lastActive ); }
      // When play has ended, the players still active are linked together.
      if (!game.isPlaying()) { linkPlayers(); }
    }

    wasActive = game.isPlaying();
    if (wasActive) {
      for (int i = 0; i < game.players.length; i++) {
        // The snapshot is kept only while playing; when play is not running the array is not
        // refreshed.
        lastActive[i] = game.isSeatActive( i+1 );
      }
    }
  }

  private void flushState() {

    if (stateChanged) {
      roomManager.sendGameUpdate( this );
      stateChanged = false;
    }
  }

  /**
   * The board is written from the point of view of this user's seat, and the packet is stamped
   * with the current seq so the client can resume from it.
   */
  private void sendGameState( MirrorMember user ) {

    Packet packet = new Packet( "gameState" );
    writeBoard( packet.getOrCreateNode(), false, user.getUserId() );
    stampSeq( packet );
    user.send( packet );
  }

  /**
   * Only the owner may change options, and only while no game is playing. The old option id is
   * read first because loadSettings and restoreState change what saveState reports. The old option
   * is released only after the new one has been acquired and applied.
   */
  protected void handleSetOptions( Packet packet, MirrorMember user ) throws SeqMismatchException {

    if (!packet.sender.equals( game.ownerId ) || game.isPlaying()) { throw new SeqMismatchException(); }
    String oldId = game.saveState().gameId;
    PropTree tree;

    if ((tree = packet.getOrCreateNode()) == null) { throw new SeqMismatchException(); }
    game.loadSettings( tree, false );
    tree = tree.getChild( "option" );
    if (tree == null) { throw new SeqMismatchException(); }
    currentOption = roomManager.acquireOption( tree );
    game.restoreState( currentOption.owner.copy(), true );
    game.restartWith( null );
    roomManager.releaseOption( oldId );

    Packet reply = new Packet( "setOptionAck" ),
           notify = new Packet( "setOptionEho" );

    // Reply and echo carry the same new seq and option id; the echo also carries the full
    // settings.
    nextSeq();
    stampSeq( reply );
    stampSeq( notify );
    reply.setString( "option.id", currentOption.key );
    notify.setString( "option.id", currentOption.key );
    game.saveSettings( notify.getOrCreateNode() );
    if (!currentOption.enabled) {
      currentOption.owner.load( notify.findLastNode( "option" ) );
    }
    user.send( reply );
    broadcastExcept( notify, user );
    // In untimed or non-standard games, guests are removed without being recorded in removedUsers.
    // The loop counts down so that, if removal shrinks the member list, the indices still to visit
    // do not shift.
    if (game.hasNoTimeLimit() || !game.isStandard()) {
      for (int i = getUserCount() - 1; i >= 0; i--) {
        Member member = getUser( i );
        if (member.isGuest()) { removeUser( member.getConnectionId(), null, false ); }
      }
    }
    stateChanged = true;
  }

  public boolean isRemoved( String userId ) { return removedUsers.contains( userId ); }

  /**
   * Wraps a member for this session and its chat without announcing it or sending state, unlike
   * enterGame.
   */
  public void attachUser( Member user ) {

    new MirrorMember( user, this, chat );
  }

  /**
   * findPlayerIndex returns a 1-based seat, or 0 when the user is not seated. A seated user who
   * returns gets the stopped flag. In a timed game with a quit countdown running, startBank is
   * called with the current time and the remaining bankSeconds are announced as quitTime.
   */
  public void enterGame( String sender, Member user ) {

    MirrorMember member = new MirrorMember( user, this, chat );
    int quitTime = -1;

    int idx;
    if ((idx = game.findPlayerIndex( sender )) != 0) {
      game.players[idx-1].stopped = true;
      if (!game.hasNoTimeLimit() && game.players[idx-1].bankDeadline > 0) {
        game.players[idx-1].startBank( System.currentTimeMillis() );
        quitTime = game.players[idx-1].bankSeconds;
      }
    }

    Packet packet = new Packet( "gameEnterEho" );
    packet.sender = sender;
    if (quitTime != -1) { packet.setInteger( "quitTime", quitTime ); }
    broadcastExcept( packet, member );
    // Other members get the echo first, and then the newcomer gets the full state.
    sendGameState( member );
  }

  /**
   * leave() runs before the seat and ownership logic; tick passes a null sender and skips it.
   */
  private void exitPlayer( String userId, MirrorMember sender ) throws SeqMismatchException {

    if (sender != null) { sender.leave(); }
    exitUser( userId, sender );
  }

  private void exitUser( String userId, MirrorMember sender ) throws SeqMismatchException {

    int idx;

    if ((idx = game.findPlayerIndex( userId )) != 0) {
      // Before play, a timed game frees the seat outright.
      if (!game.isPlaying() && !game.hasNoTimeLimit()) { handlePlayerUp( userId, sender ); }
      stateChanged = true;
      boolean quitPending = (game.players[idx-1].bankDeadline > 0);
      game.resumePlayer( userId );
      // A tick is scheduled only when resumePlayer has just started a countdown, so an already
      // running countdown does not get a second tick.
      if (!quitPending && game.players[idx-1].bankDeadline > 0) {
        scheduleTimer( game.players[idx-1].bankDeadline );
      }
    }

    Packet packet = new Packet( "gameExitEho" );
    packet.sender = userId;
    broadcastExcept( packet, sender );
    String newOwner = null;
    if (game.ownerId != null && game.ownerId.equals( userId )) {
      // Ownership passes on in timed games always, and in untimed games only once the owner holds
      // no seat. New owners are tried in order: a seated player with the stopped flag, then
      // (untimed only) any seated player, then the first remaining member. If none is found the
      // owner becomes null and no setOwner is sent.
      if (!game.hasNoTimeLimit() || game.findPlayerIndex( userId ) == 0) {
        for (int i = 0; i < game.players.length; i++) {
          if (game.players[i].isOccupied() && game.players[i].stopped) {
            newOwner = game.players[i].userName;
            break;
          }
        }
        if (newOwner == null && game.hasNoTimeLimit()) {
          for (int i = 0; i < game.players.length; i++) {
            if (game.players[i].isOccupied()) {
              newOwner = game.players[i].userName;
              break;
            }
          }
        }
        if (newOwner == null && getUserCount() > 0) {
          newOwner = getUser( 0 ).getUserId();
        }
        game.ownerId = newOwner;
        if (newOwner != null) {
          packet = new Packet( "setOwner" );
          packet.setString( "ownerId", newOwner );
          broadcastExcept( packet, null );
          stateChanged = true;
        }
      }
    }
    if (getUserCount() == 0) {
      // An empty untimed game may stay alive if its players or owner are still in the room. An
      // empty timed game is destroyed.
      if (game.hasNoTimeLimit()) { endIfEmpty(); } else { destroy(); }
    }
  }

  /**
   * The request is rejected during play, when the sender already holds a seat, or when
   * seatNewPlayer returns 0. The Ack and the echo carry the seat actually granted.
   */
  private void handlePlayerDown( Packet packet, MirrorMember sender ) throws SeqMismatchException {

    int seat;
    if (game.isPlaying()) { throw new SeqMismatchException(); }
    seat = packet.getInteger( "player", 0 );
    if (game.findPlayerIndex( packet.sender ) != 0) { throw new SeqMismatchException(); }
    if ((seat = game.seatNewPlayer( seat, packet.sender, null )) == 0) { throw new SeqMismatchException(); }
    stateChanged = true;

    Packet reply = new Packet( "playerDownAck" ),
           notify = new Packet( "playerDownEho" );

    nextSeq();
    stampSeq( reply );
    stampSeq( notify );
    reply.setInteger( "player", seat );
    notify.setInteger( "player", seat );
    notify.sender = packet.sender;
    sender.send( reply );
    broadcastExcept( notify, sender );
  }

  /**
   * Called both by a client request and by exitUser. With a null sender the echo goes to everyone
   * and no Ack is sent; only the echo carries the seat.
   */
  private void handlePlayerUp( String userId, MirrorMember sender ) throws SeqMismatchException {

    int seat = game.findPlayerIndex( userId );

    game.removePlayer( seat );
    stateChanged = true;

    Packet reply = new Packet( "playerUpAck" ),
           notify = new Packet( "playerUpEho" );

    nextSeq();
    stampSeq( reply );
    stampSeq( notify );
    notify.setInteger( "player", seat );
    if (sender != null) { sender.send( reply ); }
    broadcastExcept( notify, sender );
  }

  /**
   * A user without a seat is ignored without a resync.
   */
  private void quitPlayer( String userId, MirrorMember sender ) throws SeqMismatchException {

    int idx = game.findPlayerIndex( userId );

    if (idx <= 0) { return; }

    quitSeat( idx, sender );
  }

  /**
   * onStartedChanged gets true exactly when this kick took a running game out of play. The local
   * wasActive is separate from the field of the same name.
   */
  private void quitSeat( int seat, MirrorMember sender ) throws SeqMismatchException {

    Packet reply = new Packet( "playerQuitAck" ),
           notify = new Packet( "playerQuitEho" );

    boolean wasActive = game.isPlaying();

    game.kickPlayer( seat );

    onStartedChanged( wasActive && !game.isPlaying() );
    stateChanged = true;

    nextSeq();
    stampSeq( reply );
    stampSeq( notify );
    notify.setInteger( "player", seat );
    if (sender != null) { sender.send( reply ); }
    broadcastExcept( notify, sender );
  }

  /**
   * Only the owner may remove users; the removed id is recorded in removedUsers.
   */
  private void handleRemoveUser( Packet packet, MirrorMember sender ) throws SeqMismatchException {

    if (!packet.sender.equals( game.ownerId )) { throw new SeqMismatchException(); }
    String userId = packet.getString( "userId", null );
    if (userId == null) { throw new SeqMismatchException(); }
    removeUser( userId, sender, true );
  }

  /**
   * The seq advances and packets are stamped only when leaveSeat actually freed a seat; otherwise
   * they are sent without a seq. The removed user's member, if any, is then made to leave.
   */
  private void removeUser( String userId, MirrorMember sender, boolean protect ) throws SeqMismatchException {

    Packet reply = new Packet( "removeUserAck" ),
           notify = new Packet( "removeUserEho" );

    if (protect) { removedUsers.addElement( userId ); }

    boolean wasActive = game.isPlaying();

    if (game.leaveSeat( userId )) {
      stateChanged = true;
      nextSeq();
      stampSeq( reply );
      stampSeq( notify );
    }

    onStartedChanged( wasActive && !game.isPlaying() );

    reply.setString( "userId", userId );
    notify.setString( "userId", userId );
    if (sender != null) { sender.send( reply ); }
    broadcastExcept( notify, sender );
    MirrorMember user = (MirrorMember)getUser( userId );
    if (user != null) { user.leave(); }
  }

  private void handleSwapPlayers( Packet packet, MirrorMember sender ) throws SeqMismatchException {

    // Seats may be rotated only by the owner and only while no game is playing.
    if (game.isPlaying() || !game.ownerId.equals( packet.sender )) { throw new SeqMismatchException(); }

    game.rotateSeats();
    stateChanged = true;

    Packet reply = new Packet( "swapPlayersAck" ),
           notify = new Packet( "swapPlayersEho" );

    nextSeq();
    stampSeq( reply );
    stampSeq( notify );
    broadcastExcept( notify, sender );
    sender.send( reply );
  }

  /**
   * Does not advance the seq. The game is marked changed only if this ready call started play.
   */
  protected void handleStart( Packet packet, MirrorMember sender ) throws SeqMismatchException {

    int seat = game.findPlayerIndex( packet.sender );
    game.readyPlayer( seat );

    Packet reply = new Packet( "startAck" ),
           notify = new Packet( "startEho" );

    notify.setInteger( "player", seat );
    sender.send( reply );
    broadcastExcept( notify, sender );
    if (game.isPlaying()) { stateChanged = true; }
  }

  protected void handleMove( Packet packet, MirrorMember sender ) throws SeqMismatchException {

    // Moves are refused while drawOffered is 1.
    if (game.drawOffered == 1) { throw new SeqMismatchException(); }
    game.receiveMove( packet.getString( "move", null ), packet.sender );
    replyMove( packet, sender );
  }

  /**
   * The mover gets the hint text, if any. Everyone else gets the move text tagged with the mover's
   * id. Neither packet is stamped.
   */
  protected void replyMove( Packet packet, MirrorMember sender ) throws SeqMismatchException {

    String s;
    s = game.getHintText();
    Packet reply = new Packet( "moveAck" );
    if (s != null) { reply.setString( "move", s ); }
    s = game.getMoveText();
    Packet notify = new Packet( "moveEho" );

    notify.sender = packet.sender;
    notify.setString( "move", s );
    sender.send( reply );
    broadcastExcept( notify, sender );
  }

  private void handleDraw( Packet packet, MirrorMember sender ) throws SeqMismatchException {

    int draw = packet.getInteger( "draw", 0 );
    boolean wasReady = game.isPlaying();
    game.setTurnMode( packet.sender, draw );
    // onGameStarted is called when this draw call takes the game out of the playing state.
    if (wasReady && !game.isPlaying()) { onGameStarted(); }
    Packet reply = new Packet( "drawAck" ),
           notify = new Packet( "drawEho" );

    notify.sender = packet.sender;
    notify.setInteger( "draw", draw );
    reply.setInteger( "draw", draw );
    sender.send( reply );
    broadcastExcept( notify, sender );
  }

  /**
   * Destroys the session only when it has no members and neither a seated player nor the owner is
   * still known to the room manager.
   */
  private void endIfEmpty() {

    if (getUserCount() > 0) { return; }
    for (int i = 0; i < game.players.length; i++) {
      if (game.players[i].isOccupied() && roomManager.getUser( game.players[i].userName ) != null) {
        return;
      }
    }
    if (game.ownerId != null && roomManager.getUser( game.ownerId ) != null) { return; }
    destroy();
  }

  /**
   * seats is the bitmask built in tick, and the int cast keeps the low 32 bits. For example, seats
   * 5 is broadcast as players=5, meaning seats 1 and 3.
   */
  private void handleTimeout( long seats ) {

    boolean wasActive = game.isPlaying();
    game.setSeatMask( seats, false );
    boolean stopped = (wasActive && !game.isPlaying());
    onStartedChanged( stopped );
    if (stopped) { stateChanged = true; }
    Packet packet;
    packet = new Packet( "timeout" );
    packet.setInteger( "players", (int)seats );
    nextSeq();
    stampSeq( packet );
    broadcastExcept( packet, null );
  }

  protected void onStartedChanged( boolean started ) {}

  protected void onGameStarted() {}

  /**
   * type 0 is not written into the packet.
   */
  protected void sendMoveType( int type ) {

    Packet packet = new Packet( "moveX" );
    String s;
    s = game.getDetailText();
    if (s != null) { packet.setString( "move", s ); }
    if (type != 0) { packet.setInteger( "type", type ); }
    broadcastExcept( packet, null );
  }
  /**
   * Only untimed games are checked here, and only when the leaving user is seated or is the owner,
   * or when there is no owner.
   */
  public void onUserLeft( String userId ) {

    if (game.hasNoTimeLimit() && (game.findPlayerIndex( userId ) != 0 ||
            game.ownerId == null || game.ownerId.equals( userId ))) { endIfEmpty(); }
  }

  /**
   * hasDocument is set before parsing, so a failed load still counts. The text is turned into
   * bytes with the platform default charset. It returns false on a parse failure, a missing option
   * node or a SeqMismatchException. timeLimit is forced to 900 afterwards, and sendTimerUpdates
   * schedules ticks for clocks that are already running.
   */
  public boolean loadFromText( String text ) {

    PropTree tree;
    PropTreeDocReader reader = new PropTreeDocReader();

    hasDocument = true;

    if ((tree = reader.load( new ByteArrayInputStream( text.getBytes() ), null )) == null) {
      return false;
    }
    try {
      game.loadState( tree, false );
      PropTree option = tree.getChild( "option" );
      if (option == null) { return false; }
      currentOption = roomManager.acquireOption( option );
      game.restoreState( currentOption.owner, true );
      game.loadFromTree( tree, "" );
      game.timeLimit = 900;
    } catch( SeqMismatchException exc ) {
      return false;
    }
    sendTimerUpdates();
    return true;
  }

  /**
   * Equality that accepts null; two nulls are equal.
   */
  public static boolean strEqual( String a, String b ) {

    if (a == null) { return b == null; }
    return a.equals( b );
  }

  /**
   * With incr set, only fields that differ from lastSnapshot are written, and the snapshot is then
   * brought up to date. The first incremental call has no baseline, so it creates one and writes
   * everything, the same as a non-incremental call.
   */
  public void writeState( PropTree tree, boolean full, boolean incr ) {

    if (lastSnapshot == null) {
      if (incr) { lastSnapshot = new GameStateCopy( game ); }
      incr = false;
    }
    PropTree chld = null;
    tree.setString( "gameId", game.gameId );
    if (!incr || !strEqual( lastSnapshot.ownerId, game.ownerId )) { tree.setString( "ownerId", game.ownerId ); }
    if (!incr || lastSnapshot.state != game.state) { tree.setInteger( "gameState", game.state ); }
    // Full output adds move and draw markers. Otherwise option.id is written.
    if (full) {
      if (game.lastMove != 0) { tree.setInteger( "hasMove", game.lastMove ); }
      if (game.drawOffered != 0) { tree.setInteger( "draw", game.drawOffered ); }
    } else
    if (!incr || !strEqual( lastSnapshot.optionId, game.saveState().gameId )) {
      tree.setString( "option.id", game.saveState().gameId );
    }
    // A non-incremental write omits zero values. An incremental write sends any change, including
    // a change to zero.
    if (!incr && game.gameTime != 0 || incr && lastSnapshot.gameTime != game.gameTime) {
      tree.setInteger( "gameTime", game.gameTime );
    }
    if (!incr && game.gameKind != 0 || incr && lastSnapshot.gameKind != game.gameKind) {
      tree.setInteger( "gameKind", game.gameKind );
    }
    long now = System.currentTimeMillis();
    int f;
    for (int i = 0; i < game.players.length; i++) {
      if (game.players[i].isOccupied()) {
        if (!incr || !strEqual( lastSnapshot.players[i].userName, game.players[i].userName )) {
          chld = tree.insertNode( "player."+(i+1), null );
          chld.setString( "userId", game.players[i].userName );
          // lastUserId is written only when the seat's alias differs from its current user.
          if (full && !strEqual( game.players[i].userName, game.players[i].alias )) {
            chld.setString( "lastUserId", game.players[i].alias );
          }
        }
        if (full) {
          if (game.gameTime > 0) {
            // A running clock reports seconds left, truncated. For example, a deadline 12,500 ms
            // away gives 12.
            chld.setInteger( "time", game.players[i].clockDeadline == 0
                ? game.players[i].clockSeconds : (int)((game.players[i].clockDeadline-now)/1000) );
            chld.setInteger( "quitTime", game.players[i].bankDeadline == 0
                ? game.players[i].bankSeconds : (int)((game.players[i].bankDeadline-now)/1000) );
          }
          // Bit flags: stopped 1, ready 2, away 4, flagged 8. For example, a player who is ready
          // and away gets 6.
          f = 0;
          if (game.players[i].stopped) { f |= 1; }
          if (game.players[i].ready) { f |= 2; }
          if (game.players[i].away) { f |= 4; }
          if (game.players[i].flagged) { f |= 8; }
          if (f != 0) { chld.setInteger( "flags", f ); }
          if (game.players[i].rank != 0) { chld.setInteger( "score", game.players[i].rank ); }
        }
      } else
      if (incr && lastSnapshot.players[i].isOccupied()) {
        // An empty player.N node tells incremental readers that a seat has been vacated.
        chld = tree.insertNode( "player."+(i+1), null );
      }
    }
    if (full) {
      // Full output lists members as user.1 to user.N.
      for (int i = 0; i < getUserCount(); i++) {
        tree.setString( "user."+(i+1), getUser( i ).getUserId() );
      }
    }
    if (incr) { lastSnapshot.copyFrom( game ); }
  }

  /**
   * With query set (used for publishing) the option id is left out and the option content is
   * always included; otherwise the content goes with the id only when the option is not enabled.
   * The board is written for the seat of userId.
   */
  private void writeBoard( PropTree tree, boolean query, String userId ) {

    PropTree option;
    writeState( tree, true, false );
    option = tree.insertNode( "option", null );
    if (!query) { option.setString( "id", currentOption.key ); }
    if (query || !currentOption.enabled) { currentOption.owner.load( option ); }
    PropTree vert = tree.insertNode( "board", null );
    ((PropTreeWritable)game).writeState( vert, query, game.findPlayerIndex( userId ) );
  }

  /**
   * Serializes the whole board as key=value lines with no indent and no trailing newline, then
   * lists it with a sort rank. For example, a finished game with 2 free seats not in play gets
   * 10+50-2 = 58, and a full game in play gets 10+100+200 = 310.
   */
  private void publishState() {

    PropTree tree = new PropTree();
    writeBoard( tree, true, null );

    ByteArrayOutputStream arr;
    PropTreeDocWriter writer;

    arr = new ByteArrayOutputStream();
    writer = new PropTreeDocWriter();
    writer.setAssignment( "=" );
    writer.setRelativeDots( 1000 );
    writer.setIndent( "" );
    writer.setSeparator( "\n" );
    writer.save( arr, tree );
    String text = arr.toString();
    if (text.endsWith( "\n" )) { text = text.substring( 0, text.length()-1 ); }
    int rank = 10;
    int freeSeats = game.countFreeSeats();
    if (game.isResult()) { rank += 50; }
    if (freeSeats == 0) { rank += 100; } else { rank -= freeSeats; }
    if (game.isPlaying()) { rank += 200; }
    String[] names = new String[game.players.length];
    for (int i = 0; i < game.players.length; i++) {
      names[i] = game.players[i].userName;
    }

    roomManager.createLongGame( game.gameId, game.ownerId, game.gameKind, game.saveState().gameId,
                                    rank, text, names, game.saveState().getStatus() );
  }

  private void unpublish() { roomManager.removeLongGame( game.gameId ); }

  /**
   * seats marks the seats that just dropped out. Each pair of dropped seats is linked with true,
   * and each active seat is linked to each dropped seat with false. Active users are added to the
   * list only once, on the first dropped seat.
   */
  private void notifyLinks( boolean[] seats ) {

    Vector users = new Vector();
    for (int i = 0, first = 1; i < game.players.length; i++) {
      if (!seats[i]) { continue; }
      users.addElement( game.players[i].alias );
      for (int j = i+1; j < game.players.length; j++) {
        if (!seats[j]) { continue; }
        roomManager.adjustScores( game.players[i].alias, game.players[j].alias, true );
      }
      for (int j = 0; j < game.players.length; j++) {
        if (!game.isSeatActive( j+1 )) { continue; }
        roomManager.adjustScores( game.players[j].userName, game.players[i].alias, false );
        if (first != 0) { users.addElement( game.players[j].userName ); }
      }
      first = 0;
    }
    roomManager.updateScores( users );
  }

  protected void linkPlayers() {

    // A lastMove above 300 gives a 1-based origin seat; for example, 302 means seat 2. Its alias
    // is then linked with false to every other active seat. Otherwise all active pairs are linked
    // with true.
    int origin = (game.lastMove <= 300 ? 0 : game.lastMove-300);
    Vector users = new Vector();
    if (origin > 0) {
      String first = game.players[origin-1].alias;
      users.addElement( first );
      for (int i = 0; i < game.players.length; i++) {
        if (!game.isSeatActive( i+1 ) || i == origin-1) { continue; }
        users.addElement( game.players[i].userName );
        roomManager.adjustScores( first, game.players[i].userName, false );
      }
    } else {
      for (int i = 0; i < game.players.length; i++) {
        if (!game.isSeatActive( i+1 )) { continue; }
        users.addElement( game.players[i].userName );
        for (int j = i+1; j < game.players.length; j++) {
          if (!game.isSeatActive( j+1 )) { continue; }
          roomManager.adjustScores( game.players[i].userName, game.players[j].userName, true );
        }
      }
    }
    roomManager.updateScores( users );
  }

  /**
   * users alternates a name and an Integer order, and each pair is linked with true when their
   * orders are equal. For example, [a,1,b,1,c,2] gives a-b true, a-c false and b-c false.
   */
  public void restoreLinks( Vector users ) {

    Vector changed = new Vector();
    String username, compare;
    int i, k, order, otherOrder;
    for (i = 0; i < users.size(); i+=2) {
      username = (String)users.elementAt( i );
      order = ((Integer)users.elementAt( i+1 )).intValue();
      changed.addElement( username );
      for (k = i+2; k < users.size(); k+=2) {
        compare = (String)users.elementAt( k );
        otherOrder = ((Integer)users.elementAt( k+1 )).intValue();
        roomManager.adjustScores( username, compare, order == otherOrder );
      }
    }
    roomManager.updateScores( changed );
  }

}
