import java.io.Serializable;

/**
 * The login state of a player. The first message must be "LOG" followed by the player's name;
 * anything else asks for the client to be disconnected.
 */
public class LoginValidation implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String LOGIN_PREFIX = "LOG";

    private boolean loggedIn = false;
    private boolean disconnect = false;
    private String name = null;

    public void parseMessage(String msg) {
        if (msg.startsWith(LOGIN_PREFIX) && msg.length() > LOGIN_PREFIX.length()) {
            name = msg.substring(LOGIN_PREFIX.length());
            loggedIn = true;
        } else {
            disconnect = true;
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean needsDisconnected() {
        return disconnect;
    }

    /**
     * The name stays, so others can still be told who left.
     */
    public void logout() {
        loggedIn = false;
        disconnect = false;
    }

    public String getName() {
        return name;
    }
}
