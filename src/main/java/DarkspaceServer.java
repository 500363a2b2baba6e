/*
 * Sets up the game world when the application starts and attaches each logging-in client to it.
 * Startup registers a DSWorld named "Galaxy 1" with a ZoneManager, reads it back and fills it with
 * planets; login then gets or creates the session's DSPlayer and points it at that same world.
 */
import com.sun.sgs.app.AppListener;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ClientSessionListener;

import java.io.Serializable;
import java.util.Properties;

public class DarkspaceServer implements AppListener, Serializable {

    private static final long serialVersionUID = 1L;

    public void initialize(Properties props) {
        new ClientChannelManager();
        ZoneManager zoneManager = new ZoneManager();
        
        //Just to initialize ZoneManager instance
        zoneManager.addZone(new DSWorld("Galaxy 1"));
        
        DSWorld dw = (DSWorld)zoneManager.getZone("Galaxy 1");
        
        dw.planets_init();
    }
    
    public ClientSessionListener loggedIn(ClientSession session) { 
    	DSPlayer player = DSPlayer.loggedIn(session);
    	// The world is found by the name "Galaxy 1", so this must match the name used in
    	// initialize.
    	player.setWorldReference((DSWorld)ZoneManager.get().getZone("Galaxy 1"));
        return player;
    }

        
}
