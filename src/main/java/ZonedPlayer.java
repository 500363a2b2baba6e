import com.sun.sgs.app.ClientSession;

/**
 * A {@link ZonedObject} with a client session, which is told about the objects in its zone.
 */
public interface ZonedPlayer extends ZonedObject {

    ClientSession getSession();
}
