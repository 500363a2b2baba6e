import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ChannelListener;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSWorld extends Zone implements Serializable, ManagedObject, ChannelListener{

    private static final long serialVersionUID = 1L;
    
    /**
     * The UTF-8 character set used in string encoding, including the
     * {@link #decodeString(java.nio.ByteBuffer) decodeString} and
     * {@link #encodeString(java.lang.String) encodeString} methods.
     */
    public static final String MESSAGE_CHARSET = "UTF-8";
    

    //Logging
    private static final Logger logger = Logger.getLogger(DSWorld.class.getName());
    
    //Players in this world, by name
    private final HashMap<String, ManagedReference<DSPlayer>> players;
    
    //Planets
    private ManagedReference<PlanetManager> planetManagerRef;
    
    //Pirates
    private ManagedReference<PirateManager> pirateManagerRef;
    
    
    /**
     * Constructs a new <code>DSWorld</code>.
     *
     * @param name
     */
    DSWorld(String name)
    {
    	super(name);
    	this.players = new HashMap<String, ManagedReference<DSPlayer>>();    	
    	DataManager d = AppContext.getDataManager();
    	d.markForUpdate(this);
    	PlanetManager planetManager = new PlanetManager();
    	planetManagerRef = d.createReference(planetManager);
    	pirateManagerRef = d.createReference(new PirateManager(planetManagerRef));
    }

    public void planets_init() {
        PlanetManager planetManager = this.planetManagerRef.get();
        planetManager.addPlanet("Spawn #0");
        moveObjectHere(planetManager.getPlanet("Spawn #0"), null);
        planetManager.spawnPlanet();
        planetManager.spawnPlanet();
        planetManager.spawnPlanet();
        planetManager.spawnPlanet();
    }
	
	/**
     * {@inheritDoc}
     *
     * Handles a message sent by a client on the world channel and sends the
     * replies to the channel or to the sender.
     */
    @Override
    public void receivedMessage(Channel channel, ClientSession sender, ByteBuffer message){    	
    	DataManager dataManager = AppContext.getDataManager();
    	String cmd = decodeString(message);
    	String ThreeChar = cmd.substring(0, Math.min(3, cmd.length()));
    	System.out.printf("--->>> Cmd: [%s]\n", cmd);
    	 if (cmd.startsWith("CT")) {
             channel.send(sender, encodeString("CT" + sender.getName() + Character.toString('\001') + cmd.substring(2)));
         }
    	if(ThreeChar.compareTo("EPR") == 0) {
    		String planetName = cmd.substring(3);
    		DSPlayer player = players.get(sender.getName()).get();
    		planetManagerRef.get().AddPlayerToPlanet(player, planetName);
    		String update_population = Integer.toString(planetManagerRef.get().
    				getPlanet(planetName).getPopulation());
    		sender.send(encodeString("UDP" + update_population));
    		logger.log(Level.INFO, "population of " + planetName + " is " + update_population);
    	}
    	else if(ThreeChar.compareTo("EMG") == 0) {
    		DSPlayer player = players.get(sender.getName()).get();
    		player.enterGame();
    		sender.send(encodeString("PWR"));
    	}
    	else if(ThreeChar.compareTo("SPH") == 0) {
    		DSPlayer player = (DSPlayer)dataManager.getBinding(DSPlayer.PLAYER_BIND_PREFIX + sender.getName());
    		player.h = Float.valueOf(cmd.substring(3));
    		String out_command = "H" + sender.getName() + Character.toString('\001') + cmd.substring(3);
            channel.send(sender, encodeString(out_command));
    	}
    	else if(ThreeChar.compareTo("POS") == 0) {
    		DSPlayer player = (DSPlayer)dataManager.getBinding(DSPlayer.PLAYER_BIND_PREFIX + sender.getName());
    		String[] breaks = (cmd.split(Character.toString('\001')));
    		player.x = Float.valueOf(breaks[1]);
    		player.y = Float.valueOf(breaks[2]);
    		String out_command =  "POS" + sender.getName() + cmd.substring(3);
            channel.send(sender, encodeString(out_command));
    	}
    }
    
    /**
     * Adds the player to this world: joins its session to the world channel,
     * records it by name and adds it to the zone.
     *
     * @param newPlayer the <code>DSPlayer</code> to add to the world
     * @return always <code>true</code>
     */
    public boolean addPlayerToWorld(DSPlayer newPlayer) {
        DataManager dataManager = AppContext.getDataManager();
        
        dataManager.markForUpdate(this);
        logger.log(Level.INFO, "{0} enters {1}", new Object[] {newPlayer, this});
        
        channelRef.get().join(newPlayer.getSession());
        // Keep a managed reference to the player, keyed by name
        players.put(newPlayer.getName(),dataManager.createReference(newPlayer));
        
        
        ZoneManager.get().addPlayerToZone("Galaxy 1", newPlayer);
        
        return true;
    }
    
    public int getNumPlayers() {
    	return players.size();
    }
    
    /**
     * Adds the player to a {@link Planet}.
     *
     * @param player the player to add
     * @param targetPlanet the <code>Planet</code> to which to add the player
     *
     * @return
     *  <code>true</code> if the player was successfully moved to the
     *      <code>Planet</code>,
     *  <code>false</code> if not
     */
    public boolean addPlayerToPlanet(DSPlayer player, Planet targetPlanet) {
        return targetPlanet.addPlayer(player);
    }
        
    /**
     * Removes the player from the world immediately, whether or not the
     * disconnect was graceful.  No removal task is scheduled.
     *
     * @param player the player to remove
     * @param graceful <code>true</code> if the disconnect was graceful,
     *                 <code>false</code> if it was not
     *
     * @return always <code>null</code>
     */
    public DisconnectedTimeout removePlayer(DSPlayer player, boolean graceful) {
        finishRemovePlayer(player);
        return null;
    }
    
    /**
     * A player has reconnected to the game.  This is needed to work with the timeouts
     *
     * @param player
     */
    protected void DisconnectedReconnect(DSPlayer player){
    }
    
    /**
     * Finish the removal of the player.  This is called from
     * {@link #removePlayer(DSPlayer, boolean) removePlayer} after the
     * disconnect, or by {@link DisconnectedTimeout DisconnectedTimeout} when
     * its waiting period ends without the removal being aborted.
     *
     * @param player the player to remove from the world
     */
    protected void finishRemovePlayer(DSPlayer player) {
        logger.log(Level.INFO, "{0} leaves {1}", new Object[] {player, this});

        DataManager dataManager = AppContext.getDataManager();
        dataManager.markForUpdate(this);
        
        super.removePlayer(player);

        players.remove(player.getName());
    }
    
    /**
     * Encodes a string into a <code>ByteBuffer</code> for sending to a client.
     * The {@link #MESSAGE_CHARSET MESSAGE_CHARSET} character set is used for
     * encoding.
     *
     * @param s the string to encode
     * @return the byte buffer containing the encoded string
     */
    protected static ByteBuffer encodeString(String s) {
        try {
            return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
        }
    }
    
    /**
     * Decodes a <code>ByteBuffer</code> into a string message.  The
     * {@link #MESSAGE_CHARSET MESSAGE_CHARSET} character set is used for
     * decoding.
     *
     * @param message the byte buffer containing the string to decode
     * @return the string decoded
     */
    protected static String decodeString(ByteBuffer message) {
        try {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            return new String(bytes, MESSAGE_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
        }
    }
}
