import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ChannelListener;
import com.sun.sgs.app.ChannelManager;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.Delivery;
import com.sun.sgs.app.ManagedReference;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PocketfulStar extends Minigame implements ChannelListener {

	private static final long serialVersionUID = 1L;

	/** The name of the character set used. */
	public static final String MESSAGE_CHARSET = "UTF-8";
	
	public static final String BINDING = "Game.PocketfulStar";
	
	/** The channel. */
	private ManagedReference<Channel> channelRef = null;
	
	private ArrayList<String> giftTable = new ArrayList<String>();
	
	private int[] gameLevel = { 55, 70, 80 };
	
	private int myResult = 0;
	
	/** A reference to all the game players. */
	private final ArrayList<ManagedReference<DSPlayer>> gamePlayers = 
			new ArrayList<ManagedReference<DSPlayer>>();

	public PocketfulStar(String name) {
		super(name);
		
		/* Mark this game for update */

		DataManager dataMgr = AppContext.getDataManager();
		dataMgr.markForUpdate(this);

		/* Create a new channel to handle a game of PocketfulStar */
		ChannelManager channelMgr = AppContext.getChannelManager();
		Channel gameChannel = channelMgr.createChannel("Game Channel3",
				this, Delivery.RELIABLE);
		channelRef = dataMgr.createReference(gameChannel);
		
		initGiftTable();
	}
	
	public void receivedMessage(Channel channel, ClientSession sender, ByteBuffer message) {
		String cmd = decodeString(message);
		String out_cmd = "";
		
		// to compute my final score
		if (cmd.startsWith("SCR")) {
			String ret = cmd.substring(3);
			int score = Integer.parseInt(ret);
			myResult = computeResult(score);
			// receive score of pocketful
			System.out.printf("--->>> Pocketful score:%d, and result=%d\n", score, myResult);
			
			String giftName = giftTable.get(myResult);
			
			out_cmd = "ANIAll;" + giftName +";" + Integer.toString(1) +
					";" + "Award from PocketfulStar minigame";
			System.out.printf("--->>> Pocketful Result:%d with %s\n", myResult, out_cmd);
			sender.send(encodeString(out_cmd));
			DSPlayer me = gamePlayers.get(0).get();
			InventoryManager inv = me.invManager.get();
			inv.AddItemWithTag(giftName, 1, "All");
		// end game
		} else if ( cmd.substring(0, 2).equals( "ER" ) ) {
			System.out.printf("--->>> here to exit the game!\n");
			out_cmd = "XMG" + getGameType();
			sender.send(encodeString(out_cmd));
			endGame();
		}		
	}
	
	@Override
	protected int getResult() {
		super.getResult();
		
		switch (myResult) {
		case 0:
			return MINOR_WIN_VALUE;  // mouse
		case 1:
			return REGULAR_WIN_VALUE;  // Sparrow Doll
		case 2:
			return MAJOR_WIN_VALUE;	// Squirrel Doll
		case 3:
			return 0;	// Penguin Doll
		}
		
		return 0;
	}
	private int computeResult(int score) {
		if (score >= gameLevel[2]) {
			return 3;
		} else if (score >= gameLevel[1]) {
			return 2;
		} else if (score >= gameLevel[0]) {
			return 1;
		} 
		return 0;
	}
	private void initGiftTable(){
		
		/*
		 * (0, Mouse),(1,Sparrow Doll),(2,Squirrel Doll),(3,Penguin Doll)
		 */
		giftTable.add("Mouse");		
		giftTable.add("Sparrow Doll");
		giftTable.add("Squirrel Doll");
		giftTable.add("Penguin Doll");
	}

	@Override
	public void startGame() {
		
	}

	@Override
	public void endGame() {
        super.endGame();
	}

	@Override
	public void addPlayer(DSPlayer player) {
		ManagedReference<DSPlayer> ref = AppContext.getDataManager().createReference(player);
		Channel channel = channelRef.get();
		channel.join(player.getSession());
		System.out.printf("--->>> [Player:%s] enter [Game:%s]\n", player.getName(), getGameType());
		
		if (!gamePlayers.contains(ref))
			gamePlayers.add(ref);
		
	}

	@Override
	public void removePlayer(DSPlayer player) {
        ManagedReference<DSPlayer> ref = AppContext.getDataManager().createReference(player);
        channelRef.get().leave(player.getSession());
        if (gamePlayers.contains(ref))
            gamePlayers.remove(ref);
	}

	/*
	 * Utility Methods
	 */
	/** 
	 * Creates a byte buffer encoding the specified message. Uses {@link
	 * #MESSAGE_CHARSET}. 
	 * 
	 * @param msg the message 
	 * @return a byte buffer encoding the message 
	 * @throws Error if the message character set encoding is not found 
	 */
	protected static ByteBuffer encodeString(String msg) {
		try {
			return ByteBuffer.wrap(msg.getBytes(MESSAGE_CHARSET));
		} catch (UnsupportedEncodingException e) {
			throw new Error("Required character set " + MESSAGE_CHARSET + 
					" not found", e);
		}
	} 

	/** 
	 * Creates a string by extracting bytes from a buffer. Uses {@link
	 * #MESSAGE_CHARSET}.  If the message was encoded using {@link #encodeString},
	 * then the string will be the same as the original encoded string. 
	 * 
	 * @param buf the buffer 
	 * @return the resulting string 
	 * @throws Error if the message character set decoding is not found 
	 */
	protected static String decodeString(ByteBuffer buf) {
		try {
			byte[] bytes = new byte[buf.remaining()];
			buf.get(bytes);
			return new String(bytes, MESSAGE_CHARSET); 
		} catch (UnsupportedEncodingException e) {
			throw new Error("Required character set " + MESSAGE_CHARSET + 
					" not found", e);
		}
	}

	@Override
	public DSPlayer getPlayer() {
		return gamePlayers.get(0).get();
	}

}
