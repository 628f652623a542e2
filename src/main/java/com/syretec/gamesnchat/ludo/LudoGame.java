package com.syretec.gamesnchat.ludo;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.SeqMismatchException;

public class LudoGame extends GameSessionBase {
	
	protected final LudoEngine context(){
		return (LudoEngine)context;
	}
	
	public LudoGame(GamesManager p, String a, String b, boolean r){
		super(p, new LudoEngine(a,b,r,false));
	}
	
	public String getTitle(){
		return getLang().get("Ludo");
	}
	
	public GameOptionsPanel createWaitingView(){
		return new LudoOptionsPanel(this);
	}
	
	public GameBoardComponent createBoardCanvas(){
		return new LudoBoardPanel(this);
	}
	
	protected void showResult(){
		if(isDrawOffered()){
			//handled by super
		}else if(context.isPlaying() && canMakeMove() && !context().hasMovable()){//allow passing
			// When it is this side's turn but it has no legal move, show a Next prompt instead of
			// the usual result so the turn can be passed.
			view.showMessage(getLang().get("You have no move."), getLang().get("^3Next"), null);
			return;
		}
		super.showResult();
	}
	
	public void joinSeat(int seat){
		if(context.isPlaying() && canMakeMove()){//allow passing
			// The move (-1,-1) is a pass.
			movePiece(-1, -1);//pass
		}else super.joinSeat(seat);
	}
	
	/**********************************************************************
	 * GAME LOGIC
	 **********************************************************************/
	
	public void movePiece(int x, int y){
		try{
			context().movePieceTo(x, y);
			messageHandler.sendMove(context.getMoveText(), false);
			//redraw
			setDirty(true);
			updateViews();
			
		}catch(SeqMismatchException e){
			// A sequence mismatch skips sending the state and redrawing; a full game state is
			// requested instead.
			messageHandler.requestGameState();
		}
	}

	public void receiveMove(String cmd, String seat) throws SeqMismatchException{
		context.receiveMove(cmd, seat);
		updateViews();
	}
	
	public void onPlayerInfo(String text, int player) throws SeqMismatchException{
		context().parseDice(text);
		updateViews();
	}
	
	public void onMoveAccepted(String text) throws SeqMismatchException{
		context().parseDice(text);
		// Unlike onPlayerInfo, this clears the dirty flag after loading the dice state.
		setDirty(false);
		updateViews();
	}
	
}
