/*
 * Base for minigames held by a MinigameCluster, storing a type name, an id that is set once, and a
 * reference to the owning cluster. endGame asks the cluster to schedule removal by id, so
 * setCluster must run before it.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;

/**
 * This class defines the variables and methods for any Minigame
 */
public class Minigame implements ManagedObject, Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final int MINOR_WIN_VALUE = 10;
	public static final int REGULAR_WIN_VALUE = 15;
	public static final int MAJOR_WIN_VALUE = 20;
	
	private ManagedReference<MinigameCluster> clusterRef = null;
	
	private String gameType = null;
	private int gameID = -1;
	
	public Minigame(String name) {
		gameType = name;
	}
	
	protected void addPlayer(DSPlayer p) {
		
	}
	
	protected void removePlayer(DSPlayer p) {
		
	}
	
	protected void startGame() {
		
	}
	
	protected void endGame() {
		clusterRef.get().scheduleRemoval(gameID);
	}
	
	protected void setCluster(MinigameCluster cluster) {
		clusterRef = AppContext.getDataManager().createReference(cluster);
	}
	
	protected String getGameType() {
		return gameType;
	}
	
	protected int getGameID() {
		return gameID;
	}
	
	protected void setGameID(int gameId) {
		// Only the first non-negative id is kept: setGameID(3) followed by setGameID(7) leaves 3.
		if (gameID == -1 && gameId > -1) {
			gameID = gameId;
		}
	}
	
	protected int getResult() {
		return 0;
	}
	
	public DSPlayer getPlayer() {
		return null;
	}
	
}
