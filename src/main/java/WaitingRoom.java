import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.Task;
import com.sun.sgs.app.TaskManager;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class WaitingRoom implements ManagedObject, Serializable, Task {
	/** The version of the serialized form. */
	private static final long serialVersionUID = 1L;
	/** A reference to a potential associated Minigame */
	private ManagedReference<Minigame> gameRef = null;
	/** Channel **/
	private ManagedReference<Channel> channelRef;
	/** A reference to the Manager */
	private ManagedReference<WaitingRoomCluster> clusterRef = null;
	/** The name of this room */
	private String name;
	/** The room id */
	private int roomID = -1;
	/** The num of current players */
	private int numPlayers = 0;
	/** The max number of players that can be in */
	private int maxPlayers = 1;
	/** Whether the Minigame has started */
	private boolean gameStarted = false;
	/** A set of references to players currently in the room */
	private final Set<ManagedReference<DSPlayer>> players = 
		new HashSet<ManagedReference<DSPlayer>>();
	/** The name of the character set used in communication. */
	public static final String MESSAGE_CHARSET = "UTF-8";

	
	WaitingRoom(String roomName, WaitingRoomCluster cluster) {
		name = roomName;
		clusterRef = AppContext.getDataManager().createReference(cluster);
		
		TaskManager taskManager = AppContext.getTaskManager();
		taskManager.schedulePeriodicTask(this, 1000L, 1000L);
	}
	
	public String getName() {
		return name;
	}

	public boolean isEmpty() {
		if (numPlayers == 0)
			return true;
		return false;
	}
	
	public boolean openToJoin() {
		if (numPlayers >= maxPlayers && !gameStarted)
			return false;
		return true;
	}

	public int getRoomID() {
		return roomID;
	}
	
	public void setRoomID(int id) {
		roomID = id; 
	}
	
	protected void setMaxPlayers(int max) {
		maxPlayers = max;
	}
	
	public int getMaxPlayers() {
		return maxPlayers;
	}	
	
	protected void setGame(Minigame game) {
		if (game != null) {
			gameRef = AppContext.getDataManager().createReference(game);
		} else {
			gameRef = null;
		}	
	}
	
	protected void startGame() {
		if (gameRef == null || gameStarted)
			return;
		gameStarted = true;
		
		for (ManagedReference<DSPlayer> playerRef : players) {
			gameRef.get().addPlayer(playerRef.get());
			System.out.printf("--->>> Start game, put [Player:%s] into minigame\n", playerRef.get().getName());
			playerRef.get().relaySend("EMG" + gameRef.get().getGameType() );
		}

		gameRef.get().startGame();
		
		players.clear();
		numPlayers = 0;
	}
	
	protected boolean addPlayer(DSPlayer p) {
		if (numPlayers < maxPlayers) {
			players.add(AppContext.getDataManager().createReference(p));
			numPlayers++;
			System.out.printf("--->>> max=%d\n", getMaxPlayers());
			
			System.out.printf("--->>> [Player:%s] put in waiting room, Total=%d\n", p.getName(), numPlayers);
			return true;
		}
		return false;
	}
	
	protected void removePlayer(DSPlayer p) {
		players.remove(AppContext.getDataManager().createReference(p));
		
		if (channelRef != null) {
			Channel channel = channelRef.get();
			channel.leave(p.getSession());
		}
		
		numPlayers -= 1;
	}
	
	public void run() {
		if (maxPlayers == numPlayers && !gameStarted) {
			startGame();
			clusterRef.get().scheduleRemoval(roomID);
		}
		

	}
	
	/**
	 * Encodes a string and puts it into a ByteBuffer.
	 * 
	 * @param s - the String
	 * @return a ByteBuffer of the encoded String
	 */
	protected static ByteBuffer encodeString(String s) {
		try {
			return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
		} catch (UnsupportedEncodingException ex) {
			throw new Error("Required character set " + MESSAGE_CHARSET
					+ " not found", ex);
		}
	}
}
