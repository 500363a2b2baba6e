import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class defines the regional spot for minigames for each Planet
 */
public class MinigameCluster implements ManagedObject, Serializable, Task {
	private static final long serialVersionUID = 1L;
	
	// A logger for the MinigameCluster class
	private static final Logger logger =
		Logger.getLogger(MinigameCluster.class.getName());
	
	// Hashmap of Minigames being stored in the planet
	private final HashMap<Integer, ManagedReference<Minigame>> gameMap = 
		new HashMap<Integer, ManagedReference<Minigame>>();
	
	// ArrayList of game Ids to remove
	private final ArrayList<Integer> toRemove = new ArrayList<Integer>();
	
	// ManagedReference referring to the planet this cluster belongs to
	private ManagedReference<Planet> planetRef = null;
	
	// The last id handed out to a minigame
	private Integer id = 0;
	
	public MinigameCluster(Planet p) {
		planetRef = AppContext.getDataManager().createReference(p);
	}
	
	/**
	 * Each run handles only the head of the queue, because scheduleRemoval schedules exactly one
	 * task per queued id.
	 */
	public void run() throws Exception {
		// Gets the game that is to be removed
		Integer i = toRemove.get(0);
		
		// Attempts to remove the game
		if (gameMap.containsKey(i)) {
			// Get reference for the game, in case we need to remove later
			ManagedReference<Minigame> gameRef = gameMap.get(i);
			// Pass the game the appropriate end game events
			// First, apply the game's effect to the planet
			planetRef.get().handleMinigameResult(
					gameRef.get().getResult());
			// Now, remove the game object
			AppContext.getDataManager().removeObject(gameRef.get());
			// The planet gets the result before the game object is removed, because getResult
			// needs the live object.
			gameMap.remove(i);
		}
		// The head is dropped even when its id is no longer in the map, so a stale id never blocks
		// the ids behind it.
		toRemove.remove(0);
	}
	
	/**
	 * Returns the number of minigames in this planet
	 * @return The number of minigames present
	 */
	protected int getNumMinigames() {
		return gameMap.size();
	}
	
	/**
	 * Returns the minigame with the given id (if it exists)
	 * @param gameId The id of the minigame requested
	 * @return The minigame with this id, adn null otherwise
	 */
	protected Minigame getMinigame(Integer gameId) {
		// Looks up the game
		if (gameMap.containsKey(gameId)) {
			// The containsKey check above guarantees that get returns a reference here, not null.
			return  get(gameId).get();
		} else {
			logger.log(Level.WARNING, "Invalid Room Number: {0}", new Object[] { gameId });
			return null;
		}
	}
	
	/**
	 * Adds the given game to the current game cluster
	 * @param game The minigame to add
	 * @return The minigame added
	 */
	protected Minigame addMinigame(Minigame game) {
		
		// Advances the id until one is found that is not in use
		while (gameMap.containsKey((id = id + 1) % Integer.MAX_VALUE)){
			
		}
		
		// Add game to hashmap
		gameMap.put(id, AppContext.getDataManager().createReference(game));
		// Setup game
		game.setGameID(id);
		// Both the id and the cluster must be set before the game can call endGame, which reads
		// them to queue its own removal.
		game.setCluster(this);
		
		System.out.printf("--->>> add minigame [%d] into MinigameCluster", id);
		
		return game;
	}
	
	/**
	 * Schedules the removal of the game
	 * @param gameId The id of the game to be removed
	 */
	protected void scheduleRemoval(Integer gameId) {
		toRemove.add(gameId);
		// Each call adds one id and one task run 1000 ms later, keeping ids and runs one-to-one.
		// For example, scheduling ids 3 then 5 gives two runs that remove 3, then 5.
		AppContext.getTaskManager().scheduleTask(this, 1000);
	}
	
	 /*
     * Get the reference to the game with the given id.
     */
    private ManagedReference<Minigame> get(int gameId)
    {
        if (gameMap.containsKey(gameId)) {
            return gameMap.get(gameId);
        }
        // getMinigame checks the map first, so it never reaches this null.
        return null;
    }
}
