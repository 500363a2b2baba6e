import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.nio.ByteBuffer;

/**
 * An object that can be placed in a {@link Zone}. The zone tells the players in it about the
 * object with the messages it returns.
 */
public interface ZonedObject extends ManagedObject {

    /**
     * Returns the messages that tell a player about this object, or null for none.
     */
    ByteBuffer[] onZoneJoin(ZonedObject zo);

    /**
     * Returns the messages that tell a player this object has left, or null for none.
     */
    ByteBuffer[] onZoneLeave(ZonedObject zo);

    void setZoneReference(ManagedReference<Zone> zRef);

    /**
     * Returns whether the message was handled.
     */
    boolean receiveZoneMsg(Channel c, ClientSession cs, String msg);
}
