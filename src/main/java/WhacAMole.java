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

public class WhacAMole extends Minigame implements ChannelListener {

	private static final long serialVersionUID = 1L;

	/** The name of the character set used. */
	public static final String MESSAGE_CHARSET = "UTF-8";
	
	public static final String PREFIX = "WhacAMole.";
	
	/** The channel. */
	private ManagedReference<Channel> channelRef = null;

	private final ArrayList<ManagedReference<DSPlayer>> gamePlayers = 
			new ArrayList<ManagedReference<DSPlayer>>();
	
	private int result;
	
	public WhacAMole(String name) {
		super(name);
		
		DataManager dataMgr = AppContext.getDataManager();
		dataMgr.markForUpdate(this);

		/* Create a new channel to handle a game of WhacAMole */
		ChannelManager channelMgr = AppContext.getChannelManager();
		Channel gameChannel = channelMgr.createChannel("Game Channel4",
				this, Delivery.RELIABLE);
		channelRef = dataMgr.createReference(gameChannel);
		
		result = 0;
	}

	public void receivedMessage(Channel channel, ClientSession sender, ByteBuffer message) {
		String cmd = decodeString(message);
		
		if (cmd.charAt(0) == 'C') {
			channel.send(sender, encodeString("C" + 
					(char) sender.getName().length() + sender.getName() + cmd.substring(1) ) );
		} else {
			// to exit game
			System.out.printf("--->>> here to exit the game!\n");
			if ( cmd.charAt(0) == 'E' &&
					cmd.charAt(1) == 'R' ) {
				
				result = Integer.parseInt( cmd.substring(2) );
				
				String out_cmd = "XMG" + getGameType();
				
				channel.send(sender, encodeString(out_cmd));
				endGame();
			}
		}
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
		
		if (!gamePlayers.contains(ref)) {
			gamePlayers.add(ref);
		}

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
	protected int getResult() {
		super.getResult();
		
		if(result == 10){
			return MINOR_WIN_VALUE;
		}else if(result == 15){
			return REGULAR_WIN_VALUE;
		}else if(result == 20){
			return MAJOR_WIN_VALUE;
		}else{
			return 0;
		}
		
	}

	@Override
	public DSPlayer getPlayer() {
		return gamePlayers.get(0).get();
	}
}
