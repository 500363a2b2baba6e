import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ClientSessionListener;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.NameNotBoundException;
import com.sun.sgs.app.ObjectNotFoundException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a client's connection to this server application.
 *
 * <code>ClientSession</code>s are opened when a client first logs in and are
 * kept associated with the client as long as the client is connected.  It is
 * possible to temporarily lose the network connection and to re-establish it
 * while keeping the same <code>ClientSessionListener</code>.
 */
public class DSPlayer 
    implements
        ClientSessionListener,
        Serializable,
        ZonedPlayer {
    
    private static final long serialVersionUID = 1L;

    /**
     * The UTF-8 character set used in string encoding, including the
     * {@link #decodeString(java.nio.ByteBuffer) decodeString} and
     * {@link #encodeString(java.lang.String) encodeString} methods.
     */
    public static final String MESSAGE_CHARSET = "UTF-8";
    
    //Logging
    private static final Logger logger = Logger.getLogger(DSPlayer.class.getName());
    
    //Disconnnection stuff
    private ManagedReference<DisconnectedTimeout> dct = null;
    
    //Logging In stuff
    protected LoginValidation logVal = new LoginValidation();
    
    //Message Parsing
    private PandaListener pandaListener = new PandaListener();
    
    //High level stuff
    protected static final String PLAYER_BIND_PREFIX = "DSPlayer.";
    private ManagedReference<ClientSession> currentSessionRef = null;
    private ManagedReference<DSWorld> worldRef = null;
    private ManagedReference<Planet> currentPlanetRef = null;
    private ManagedReference<Zone> zoneRef = null;
    
    //Panda commander
    private PandaCommander general = new PandaCommander();
    
    //Player status
    private boolean inGame = false;
    private boolean inWorld = false;
    
    //Player Name
    private String playerName;
    
    //Coordinate
    public float x;
    public float y;
    public float h;
    
    //The data structure of player inventory
    public ManagedReference<InventoryManager> invManager = null;
    /**
     * Constructs a new <code>DSPlayer</code> for a player
     *
     * @param pName
     */
    public DSPlayer(String pName) {
        AppContext.getDataManager().markForUpdate(this);
        this.playerName = pName;
        this.x = 0.0f;
        this.y = 0.0f;
        this.h = 0.0f;
        this.invManager = AppContext.getDataManager().createReference(new InventoryManager(pName));
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Processes a piece of information retrieved from the client and used for login process.
     */
    public void receivedMessage(ByteBuffer message) {
        String command = decodeString(message);
        
        DataManager dataMgr = AppContext.getDataManager();
        
        if(!logVal.isLoggedIn()){            
            //parse up the string and return appropriate responses
            logVal.parseMessage(command);
            
            //disconnect (logout and remove objects)
            if(logVal.needsDisconnected()){
                //disconnect
                logVal.logout();
                
                //remove the DSPlayer from system (also removes session)
                String playerBinding = PLAYER_BIND_PREFIX + getSession().getName();
                dataMgr.removeObject(getSession());
                dataMgr.removeBinding(playerBinding);
                setSession(null);
            } else if (logVal.isLoggedIn()){
                finishLogin();
            }
            
            return;
        }
        
        if (this.inWorld) {
            logger.log(Level.INFO, "received command: {0}", command.substring(0, 3));
            if (command.substring(0, 3).equals("ANG")) // add new group
            {
                String tagName = command.substring(3);
                this.invManager.get().CreateTag(tagName);
                System.out.print("--->>> create an new group: " + tagName + ".\n");
            } else if (command.substring(0, 3).equals("ANI")) //add new item
            {
                dataMgr.markForUpdate(this);
                String result[] = command.substring(3).split(";");
                //result[0] = tag, result[1] = name, result[2] = number
                for (int i = 0; i < result.length; ++i)
                    System.out.printf("--->>>ANI: result[%d] = %s\n", i, result[i]);
                this.invManager.get().AddItemWithTag(result[1], Integer.parseInt(result[2]), result[0]);
                
                //tell the client to add the item
                String msg = "ANIAll;" + result[1] + ";" + result[2];
                relaySend(msg);

            } else if (command.substring(0, 3).equals("GET")) //get item information
            {
                dataMgr.markForUpdate(this);
                int indexOfAt = Integer.parseInt( Character.toString (command.charAt(3)));
                @SuppressWarnings("unused")
                String tagName = command.substring(4, 4 + indexOfAt);
                String itemName = command.substring(4 + indexOfAt + 1, command.length() - 1);
                this.invManager.get().GetItem(itemName);
            } else if (command.substring(0, 3).equals("DLG")) // delete existed group
            {
                dataMgr.markForUpdate(this);
                String tagName = command.substring(3);
                try {
                    this.invManager.get().DeleteTag(tagName);
                } catch (NameNotBoundException e) {
                    System.out.print("There is no such tag...");
                }
            } else if (command.substring(0, 3).equals("MVI")) // move certain items to specify tag
            {
                dataMgr.markForUpdate(this);
                String[] tagSeperate = command.substring(3).split(";");
                String[] itemsSeperate = tagSeperate[1].split("@");
                for (int i = 0; i < itemsSeperate.length; ++i) {
                    this.invManager.get().ItemSetTag(itemsSeperate[i], tagSeperate[0]);
                }
            } else if (command.substring(0, 3).equals("USE")) {
                dataMgr.markForUpdate(this);
                System.out.print("--->>>" + command.substring(3));
                String[] result = command.substring(3).split(";");
                InventoryItem item = this.invManager.get().GetItem(result[1]);
                item.Use();
                String tagName = item.belongTo;
                String msg = "USE" + tagName + ";" + result[1];
                relaySend(msg);
            } else if (this.pandaListener.ParseMessage(this, this.getClass(), command)) {
                System.out.print("ParseMessage 1\n");
            }
            return;
        }
        if (this.inGame && this.pandaListener.ParseMessage(this, this.getClass(), command)) {
            System.out.print("ParseMessage 2\n");
            return;
        }
    }
    
    /**
     * {@inheritDoc}
     *
     * Marks this player as disconnected and notifies the <code>DSWorld</code>
     * (if we are in one) that we are leaving.
     */
    public void disconnected(boolean graceful) {
        inWorld = false;
        inGame = false;
        logVal.logout();
        try{
            dct = AppContext.getDataManager().createReference(worldRef.get().removePlayer(this, graceful));
        } catch (NullPointerException e) {
            dct = null;
        }
        setSession(null);
        logger.log(Level.INFO, "Disconnected: {0}", this);
    }
    
    public void relaySend(String msg)
    {
    	if(getSession()!=null)
    		getSession().send(encodeString(msg));
    }
    
    /**
     * Get player name
     * 
     * @return Returns name of player
     */
    public String getName(){
        return playerName;
    }
    
    /**
     * Returns the <code>ClientSession</code> associated with this
     * <code>DSPlayer</code>.  Returns <code>null</code> in case the player
     * is not currently logged in.
     *
     * @return the player's session, or <code>null</code>
     */
    @Override
    public ClientSession getSession() {
        if (currentSessionRef == null) {
            return null;
        }
        
        return currentSessionRef.get();
    }
    
    
    /**
     * Sets the session associated with this player.
     *
     * @param session the new session, or <code>null</code> to clear it
     */
    protected void setSession(ClientSession session) {
        DataManager dataMgr = AppContext.getDataManager();
        
        // Set the session and update it in the data store
        dataMgr.markForUpdate(this);
        
        if (session != null) {
            currentSessionRef = dataMgr.createReference(session);
        } else {
            currentSessionRef = null;
        }
        
        logger.log(Level.INFO, "Set session for {0} to {1}", new Object[] {this, session});
    }
    
    /**
     * Enters this player into the current world
     */
    public void enterWorld() {
        this.worldRef.get().addPlayerToWorld(this);
        inWorld = true;
    }
    
    /**
     * Enters this player into the given Planet
     * 
     * @param planet
     */
    public void enterPlanet(Planet planet) {
        this.currentPlanetRef = AppContext.getDataManager().createReference(planet);
    }
    
    /**
     * Adds this player to the game of the current Planet.
     */
    public void enterGame() {
    	inGame = true;
    	currentPlanetRef.get().addPlayerToGame(this);
    }
    /**
     * {@inheritDoc}
     *
     * Overridden to inform other players when we join the world.
     */
    @Override
    public ByteBuffer[] onZoneJoin(ZonedObject zo) {
        ByteBuffer[] commands = new ByteBuffer[4];
        
        //Initialize others with our stats
        String name = logVal.getName(); 
        commands[0] = encodeString("N" + name);
        commands[1] = encodeString("X" + name + Character.toString('\001') + Float.toString(this.x));
        commands[2] = encodeString("Y" + name + Character.toString('\001') + Float.toString(this.y));
        commands[3] = encodeString("H" + name + Character.toString('\001') + Float.toString(this.h));
        
        return commands;
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to inform other players when we leave or disconnect.
     */
    @Override
    public ByteBuffer[] onZoneLeave(ZonedObject zo) {
        ByteBuffer[] commands = new ByteBuffer[1];
        commands[0] = encodeString("D" + logVal.getName());
        return commands;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setZoneReference(ManagedReference<Zone> zRef) {
        zoneRef = zRef;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean receiveZoneMsg(Channel c, ClientSession cs, String msg) {
        return false;
    }
    
    /**
     * Sets the world to which this player belongs.  Any previous reference is
     * lost, but not deleted.  Passing in <code>null</code> will clear the
     * world from this player.
     *
     * @param world the <code>DSWorld</code> to add the player to,
     *              or <code>null</code> in case the player is not currently in
     *              any world
     */
    protected void setWorldReference(DSWorld world) {
        // If we have a reference to the world, take it away
        DataManager dataManager = AppContext.getDataManager();
        
        // Update the reference and the managed object
        dataManager.markForUpdate(this);
        if (world == null) {
            worldRef = null;
        } else {
            worldRef = dataManager.createReference(world);
        }
    }
    
    private void finishLogin(){
        //send initial start packet
        this.getSession().send(encodeString("START"));
        
        if (getDCT() != null && ! getDCT().isExpired() && getDCT().getWorld() != null) {
            //reconnected before timeout
            //we must already be in the world
        	System.out.print("--->>> finishLogin(): is else\n");
            getDCT().cancelTimeout();
            //re-initialize client
            this.setWorldReference(getDCT().getWorld());
            worldRef.get().DisconnectedReconnect(this);
        } else {
            //login for first time - initialize everything
            this.enterWorld();
            this.InventoryInitialize();
        }
    }

    private void InventoryInitialize()
    {      
    	System.out.print("------>>> This is initialize of inventory\n");

    	Set<String> tagSet =  this.invManager.get().GetAllTags();
        Iterator<String> tagsItr = tagSet.iterator();
        while(tagsItr.hasNext()) 
        {
        	String tagName = tagsItr.next();
        	this.general.StartFunctionPacket("inventory", "InventoryAddGroup");
        	this.general.PrepareArg(PandaCommander.VAR_STRING, tagName);
        	this.relaySend(this.general.EndFunctionPacket());
        	Set<ManagedReference<InventoryItem>> itemSet = this.invManager.get().GetAllItemsInTag(tagName);
        	Iterator<ManagedReference<InventoryItem>> itemItr = itemSet.iterator();
        	System.out.printf("\nTag[%s],", tagName);
        	while(itemItr.hasNext()) 
        	{
        		InventoryItem item = itemItr.next().get();
        		System.out.printf("[%s]" + "number=" + "%d\n,", item.name, item.number);
        		this.general.StartFunctionPacket("inventory", "InventoryAddItem");
            	this.general.PrepareArg(PandaCommander.VAR_STRING, tagName);
            	this.general.PrepareArg(PandaCommander.VAR_STRING, item.name);
            	this.general.PrepareArg(PandaCommander.VAR_INT, Integer.toString(item.number));
            	this.relaySend(this.general.EndFunctionPacket());
        	}
        }
    }
    
    
    private DisconnectedTimeout getDCT(){
        if(dct == null) return null;
        try{
            return dct.get();
        } catch(ObjectNotFoundException e) {
            return null;
        }
    }
    
    /**
     * Creates a <code>DSPlayer</code> if one does not already exist.  If it
     * does exist, then it is assumed the player is reconnecting, so that
     * session is set accordingly.
     *
     * @param session the session of the logged in player
     *
     * @return the <code>DSPlayer</code> associated with the given session
     */
    public static DSPlayer loggedIn(ClientSession session) 
    {        
        
        String playerBinding = PLAYER_BIND_PREFIX + session.getName();
        DSPlayer player;
        DataManager dataMgr = AppContext.getDataManager();
        
        // See if the player exists, and if so, set the new session.  We
        // need to handle the case where the player doesn't exist by
        // creating a new one.
        try {
            player = (DSPlayer) dataMgr.getBinding(playerBinding);
        } catch (NameNotBoundException ex) {
            player = new DSPlayer(session.getName());
            logger.log(Level.INFO, "New player created: {0}", player);
            dataMgr.setBinding(playerBinding, player);
        }
        player.setSession(session);
        return player;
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
