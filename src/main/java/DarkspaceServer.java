import com.sun.sgs.app.AppListener;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ClientSessionListener;

import java.io.Serializable;
import java.util.Properties;

public class DarkspaceServer implements AppListener, Serializable {

    private static final long serialVersionUID = 1L;

    public void initialize(Properties props) {
        new ClientChannelManager();
        ZoneManager hack = new ZoneManager();
        
        //Just to initialize ZoneManager instance
        hack.addZone(new DSWorld("Galaxy 1"));
        
        DSWorld dw = (DSWorld)hack.getZone("Galaxy 1");
        
        dw.planets_init();
    }
    
    public ClientSessionListener loggedIn(ClientSession session) { 
    	DSPlayer DSplayer = DSPlayer.loggedIn(session);
    	DSplayer.setWorldReference((DSWorld)ZoneManager.get().getZone("Galaxy 1"));
        return DSplayer;
    }

        
}
