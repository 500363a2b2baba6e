import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.ObjectNotFoundException;
import com.sun.sgs.app.Task;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DisconnectedTimeout implements Serializable, Task, ManagedObject {
    private static final long serialVersionUID = 1L;
    
    //Logging
    private static final Logger logger = Logger.getLogger(DisconnectedTimeout.class.getName());
    
    private final int timeoutLength;
    private ManagedReference<DSWorld> worldRef;
    private ManagedReference<DSPlayer> playerRef;
    
    private boolean expired = false;
    private boolean abort = false;
    
    
    /**
     * Will time out player and remove them from the world after the
     * specific length (milliseconds)
     */
    DisconnectedTimeout(DSWorld w, DSPlayer p, int ms){
        //Set up data manager
        DataManager d = AppContext.getDataManager();
        
        //Set timeout length
        timeoutLength = ms;
        
        //Create references
        worldRef = d.createReference(w);
        playerRef = d.createReference(p);
        
        //Schedule the task to time out
        AppContext.getTaskManager().scheduleTask(this, ms);
    }
    
    /**
     * Removes the player
     */
    public void run() throws Exception{
        // Check to see if we have been aborted, but also check to see if everything was cleaned up
        if(abort) {
            logger.log(Level.INFO, "Aborting run()");
        } else {
        
            try{
                logger.log(Level.INFO, "Finalizing removal");
                getWorld().finishRemovePlayer(playerRef.get());
            } catch (NullPointerException e) {
                
            }
        }
        expired = true;
        AppContext.getDataManager().removeObject(this);
    }
    
    /**
     * Get length of this timeout
     */
    public int getTimeoutLength() {
    	
        return timeoutLength;
    }
    
    /**
     * Has the timeout expired already?
     *
     * @return True if expired, false otherwise
     */
    public boolean isExpired() {
        return expired;
    }
    
    protected DSWorld getWorld(){
        try{
            if(worldRef == null) return null;
            return worldRef.get();
        } catch (ObjectNotFoundException e) {
            return null;
        }
    }
    
    /**
     * Aborts the normal timeout
     * WARNING: must be called before the timeout happens
     */
    protected boolean cancelTimeout() {
        if(!expired){
            logger.log(Level.INFO, "timeout aborted");
            abort = true;
            return true;
        } else {
            logger.log(Level.INFO, "timeout abort failed");
            return false;
        }
    }
}
