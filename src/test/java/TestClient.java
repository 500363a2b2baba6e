/*
 * Drives Darkstar's SimpleClient for tests. Listener callbacks on the client's threads decode each
 * incoming message and append it, tagged with its channel, to a shared list that test code polls.
 * await consumes messages by marking them taken, so repeated calls with the same prefix return
 * successive messages, while find and all read without consuming. Every blocking step goes through
 * waitFor, which polls every 50 ms and fails after WAIT_MS. The constructor blocks until the login
 * callback fires, so sends can follow right away.
 */
import com.sun.sgs.client.ClientChannel;
import com.sun.sgs.client.ClientChannelListener;
import com.sun.sgs.client.simple.SimpleClient;
import com.sun.sgs.client.simple.SimpleClientListener;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** A player logged in to the test kernel with Darkstar's own client; it keeps every message it gets. */
class TestClient implements SimpleClientListener {
    /**
     * Channel key under which direct session messages are stored, to tell them apart from channel
     * messages, which are keyed by channel name.
     */
    static final String SESSION = "";
    /**
     * Deadline for every waitFor poll: 20000 ms means a message that never arrives fails the test
     * after about 20 seconds.
     */
    static final long WAIT_MS = 20000;

    final String name;
    final SimpleClient client = new SimpleClient(this);
    /**
     * Each entry is {channel, text, taken marker}. The marker starts null and take sets it, so
     * await returns any message at most once. This object's lock guards the list because callbacks
     * add to it while test code reads it.
     */
    final List<String[]> received = new ArrayList<String[]>();
    /**
     * Concurrent because joinedChannel and leftChannel change it on the client's threads while
     * send reads it.
     */
    final Map<String, ClientChannel> channels = new ConcurrentHashMap<String, ClientChannel>();
    /**
     * loginFailed sets disconnected rather than loggedIn, so a refused login makes the constructor
     * time out.
     */
    boolean loggedIn, disconnected;

    TestClient(String name, int port) throws Exception {
        this.name = name;
        Properties p = new Properties();
        p.setProperty("host", "localhost");
        p.setProperty("port", Integer.toString(port));
        // login returns before the session exists, and loggedIn only flips in the callback, hence
        // the wait.
        client.login(p);
        waitFor(() -> loggedIn);
    }

    /** Logs in to Darkstar and sends LOG with the name, then waits for the world and the inventory. */
    static TestClient play(String name, int port) throws Exception {
        TestClient c = new TestClient(name, port);
        c.send("LOG" + name);
        c.await(SESSION, "START");
        // the inventory comes last, after the world
        waitFor(() -> c.find(SESSION, KernelTest.inventoryGroup("All")) != null);
        return c;
    }

    void send(String msg) throws IOException {
        client.send(encode(msg));
    }

    void send(String channel, String msg) throws Exception {
        // Joins arrive asynchronously through joinedChannel, so without this wait get could return
        // null before the join.
        waitFor(() -> channels.containsKey(channel));
        channels.get(channel).send(encode(msg));
    }

    /** Waits for a message on the channel ("" for the session, null for any) that starts with the
     *  prefix and that no earlier call returned, and returns it. */
    String await(String channel, String prefix) throws Exception {
        String[] found = new String[1];
        // The one-element array lets the lambda hand out the taken message, since a lambda cannot
        // assign a local variable.
        waitFor(() -> (found[0] = take(channel, prefix)) != null);
        return found[0];
    }

    synchronized String take(String channel, String prefix) {
        for (String[] m : received)
            if (m[2] == null && matches(m, channel, prefix)) {
                m[2] = "taken";
                return m[1];
            }
        return null;
    }

    synchronized String find(String channel, String prefix) {
        List<String> l = all(channel, prefix);
        // Returns the earliest match whether taken or not, and marks nothing.
        return l.isEmpty() ? null : l.get(0);
    }

    /** Every message so far on the channel that starts with the prefix, taken or not. */
    synchronized List<String> all(String channel, String prefix) {
        List<String> out = new ArrayList<String>();
        for (String[] m : received)
            if (matches(m, channel, prefix)) out.add(m[1]);
        return out;
    }

    private static boolean matches(String[] m, String channel, String prefix) {
        // A null channel matches every message, session messages included.
        return (channel == null || m[0].equals(channel)) && m[1].startsWith(prefix);
    }

    void logout() throws Exception {
        // The disconnected flag is only set later by the callback, which is why the wait follows.
        client.logout(true);
        waitFor(() -> disconnected);
    }

    interface Condition { boolean holds() throws Exception; }

    static void waitFor(Condition c) throws Exception {
        // The condition is checked before any sleep, so one that already holds returns at once.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    static ByteBuffer encode(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
    }

    static String decode(ByteBuffer b) {
        // Copies the remaining bytes, which moves the buffer's position to its limit.
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private synchronized void add(String channel, ByteBuffer msg) {
        // Entries are only ever appended, so all sees the full history.
        received.add(new String[] {channel, decode(msg), null});
    }

    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(name, "secret".toCharArray());
    }

    public void loggedIn() { loggedIn = true; }

    public void loginFailed(String reason) { disconnected = true; }

    public ClientChannelListener joinedChannel(ClientChannel channel) {
        // Keyed by name, so rejoining a channel with the same name replaces the stored handle.
        channels.put(channel.getName(), channel);
        return new ClientChannelListener() {
            public void receivedMessage(ClientChannel c, ByteBuffer msg) { add(c.getName(), msg); }
            public void leftChannel(ClientChannel c) { channels.remove(c.getName()); }
        };
    }

    public void receivedMessage(ByteBuffer msg) { add(SESSION, msg); }

    public void reconnecting() { }

    public void reconnected() { }

    public void disconnected(boolean graceful, String reason) { disconnected = true; }
}
