/*
 * Keeps waiting rooms by integer id, hands out joinable rooms and deletes rooms later in a task.
 * Each scheduleRemoval call queues an id and schedules this cluster to run once after 1000 ms.
 * Each run then deletes only the oldest queued id, so removals happen in the order they were
 * requested.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WaitingRoomCluster implements ManagedObject, Serializable, Task {
	
	private static final long serialVersionUID = 1L;
	private static final Logger logger =
		Logger.getLogger(WaitingRoomCluster.class.getName());
	private final HashMap<Integer, ManagedReference<WaitingRoom>> roomMap =
		new HashMap<Integer, ManagedReference<WaitingRoom>>();
	private final ArrayList<Integer> toRemove =
		new ArrayList<Integer>();
	private Integer id = 0;
	
	/*  
	 *  Takes the room number at the front of toRemove and removes
	 *  that room from roomMap. Removes that room number from toRemove
	 */
	public void run() throws Exception {
		// The queue head matches the oldest pending scheduled run, because every scheduleRemoval
		// call adds one entry and schedules one run.
		Integer roomId = toRemove.get(0);
		
		if (roomMap.containsKey(roomId)) {
			// The room is fetched before its map entry is removed, because get looks it up in
			// roomMap.
			AppContext.getDataManager().removeObject(get(roomId));
			roomMap.remove(roomId);
			logger.log(Level.INFO, "Removed WaitingRoom number: {0}", 
					new Object[] {roomId});
		} else {
			logger.log(Level.WARNING, 
					"WaitingRoom number: {0} scheduled for removal, but not found",
					new Object[] {roomId});
		}
		
		toRemove.remove(0);
	}
	
	/*
	 *  Check all rooms for one that is open.
	 */
	protected WaitingRoom getRoom() {
		for (Integer key : roomMap.keySet()) {
			// A room must be open and already hold a player; HashMap order decides which match is
			// returned.
			if (get(key).openToJoin() && !get(key).isEmpty())
				return get(key);
		}
		
		logger.log(Level.WARNING, "Open WaitingRoom not found");
		return null;
	}
	
	protected WaitingRoom getRoom(int roomId) {	
		if (roomMap.containsKey(roomId))
			return get(roomId);
		
		logger.log(Level.WARNING, "Invalid Room Number: {0}", new Object[] {roomId});
		return null;
	}
	
	/*
	 *  Adds room to the cluster's HashMap. 
	 */
	protected WaitingRoom addRoom(WaitingRoom room) {
		// Steps id past keys already in roomMap, then the chosen id is written back into the room
		// so WaitingRoom.run can later pass it to scheduleRemoval.
		while (roomMap.containsKey(++id % Integer.MAX_VALUE)) {}
		
		roomMap.put(id, AppContext.getDataManager().createReference(room));
		room.setRoomID(id);
		
		logger.log(Level.INFO, "Added WaitingRoom number: {0}", 
				new Object[] {id});
		return get(id);
	}
	
	/*
	 *  Marks WaitingRoom for removal.
	 */
	protected void scheduleRemoval(Integer roomId) {
		toRemove.add(roomId);
		AppContext.getTaskManager().scheduleTask(this, 1000);
		
		logger.log(Level.INFO, 
				"Removal of WaitingRoom number: {0} has been scheduled",
				new Object[] {roomId});
	}

	private WaitingRoom get(int roomId) {	
		if (roomMap.containsKey(roomId))
			return roomMap.get(roomId).get();
		
		logger.log(Level.WARNING, "WaitingRoom number: {0} not found in cluster",
				new Object[] {roomId});
		return null;
	}
}
