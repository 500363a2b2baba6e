/*
 * Runs a minigame on its own reliable channel. Each player added joins the channel and is kept in
 * a list of player references. Client messages starting with 'C' go back out on the channel tagged
 * with the sender's name. A message starting with "ER" stores the number that follows, sends "XMG"
 * plus the game type, and ends the game. getResult turns that stored number into one of three win
 * values.
 */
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

public class Game extends Minigame implements ChannelListener {
    
    private static final long serialVersionUID = 1L;
    public static final String MESSAGE_CHARSET = "UTF-8";
    public static final String PREFIX = "FootRace.";
    // A channel of all players in this minigame
    private ManagedReference<Channel> channelRef = null;
    // The players in this minigame
    private final ArrayList<ManagedReference<DSPlayer>> gamePlayers;
    // Result reported by the client when the game ends
    private int result;
    public Game(String name) {
        super(name);
        DataManager dataManager = AppContext.getDataManager();
        dataManager.markForUpdate(this);
        ChannelManager channelMgr = AppContext.getChannelManager();
        Channel gameChannel = channelMgr.createChannel("Game Channel1", this, Delivery.RELIABLE);
        this.channelRef = dataManager.createReference(gameChannel);
        this.gamePlayers = new ArrayList<ManagedReference<DSPlayer>>();
        this.result = 0;
    }
    /**
     * {@inheritDoc}
     *
     * when received message from client, send to all client
     */
    public void receivedMessage(Channel channel, ClientSession sender, ByteBuffer message) {
        String cmd = decodeString(message);
        if (cmd.charAt(0) == 'C') {
            // The name is prefixed by a single char holding its length so receivers can split name
            // from text. For example, "Chi" from "Ann" becomes "C", char 3, "Ann", "hi".
            channel.send(sender, encodeString("C" + (char) (sender.getName().length()) + sender.getName() + cmd.substring(1)));
        } else {
            System.out.printf("--->>> here to exit the game!\n");
            // Apart from the log line, any message that starts with neither 'C' nor "ER" is
            // ignored.
            if (cmd.charAt(0) == 'E' && cmd.charAt(1) == 'R') {
                // For "ER15", the stored result is 15.
                this.result = Integer.parseInt(cmd.substring(2));
                String out_cmd = "XMG" + this.getGameType();
                channel.send(sender, encodeString(out_cmd));
                this.endGame();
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
        // Two references to the same player compare equal, so the contains check keeps a player
        // added twice in the list only once.
        ManagedReference<DSPlayer> ref = AppContext.getDataManager().createReference(player);
        channelRef.get().join(player.getSession());
        System.out.printf("--->>> [Player:%s] enter [Game:%s]\n", player.getName(), this.getGameType());
        if (!gamePlayers.contains(ref)) gamePlayers.add(ref);
    }
    @Override
    public void removePlayer(DSPlayer player) {
        ManagedReference<DSPlayer> ref = AppContext.getDataManager().createReference(player);
        channelRef.get().leave(player.getSession());
        if (gamePlayers.contains(ref)) gamePlayers.remove(ref);
    }
    protected static ByteBuffer encodeString(String s) {
        try {
            return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
        }
    }
    protected static String decodeString(ByteBuffer message) {
        try {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            return new String(bytes, MESSAGE_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
        }
    }
    @Override
    public DSPlayer getPlayer() {
        // Returns the first player added; with an empty list, get(0) throws
        // IndexOutOfBoundsException.
        return this.gamePlayers.get(0).get();
    }
    @Override
    protected int getResult() {
        // Maps the reported result to 10, 15 or 20
        super.getResult();
        // A result of 10 gives MINOR_WIN_VALUE and 15 gives REGULAR_WIN_VALUE. Any other value,
        // such as 12 or the initial 0, gives MAJOR_WIN_VALUE.
        if (this.result == 10) return MINOR_WIN_VALUE;
        else if (this.result == 15) return REGULAR_WIN_VALUE;
        else return MAJOR_WIN_VALUE;
    }
}
