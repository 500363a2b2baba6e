import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ChannelListener;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.Delivery;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * A named area with its own channel. Players in the zone hear about every object that joins or
 * leaves it, and a joining player hears about every object already there.
 */
public abstract class Zone implements ManagedObject, Serializable, ChannelListener {

    private static final long serialVersionUID = 1L;

    // The zone's channel, named after the zone, with the zone as its listener
    protected ManagedReference<Channel> channelRef;

    private final String name;

    private final Set<ManagedReference<ZonedObject>> objects = new HashSet<ManagedReference<ZonedObject>>();

    public Zone(String name) {
        this.name = name;
        DataManager d = AppContext.getDataManager();
        channelRef = d.createReference(AppContext.getChannelManager().createChannel(name, this, Delivery.RELIABLE));
    }

    public String getName() {
        return name;
    }

    /**
     * Adds the object to this zone, taking it out of the zone it came from, if any.
     */
    public void moveObjectHere(ZonedObject obj, Zone from) {
        if (from != null) {
            from.removeObject(obj);
        }
        DataManager d = AppContext.getDataManager();
        d.markForUpdate(this);
        obj.setZoneReference(d.createReference(this));

        if (obj instanceof ZonedPlayer) {
            ClientSession session = ((ZonedPlayer) obj).getSession();
            for (ManagedReference<ZonedObject> o : objects) {
                send(session, o.get().onZoneJoin(obj));
            }
        }
        zoneSendMesg(obj.onZoneJoin(null));
        objects.add(d.createReference(obj));
    }

    public void removePlayer(DSPlayer player) {
        removeObject(player);
    }

    protected void removeObject(ZonedObject obj) {
        DataManager d = AppContext.getDataManager();
        d.markForUpdate(this);
        if (objects.remove(d.createReference(obj))) {
            zoneSendMesg(obj.onZoneLeave(null));
        }
    }

    /**
     * Sends the messages to every player on the zone's channel.
     */
    public void zoneSendMesg(ByteBuffer[] msgs) {
        if (msgs == null) {
            return;
        }
        for (ByteBuffer m : msgs) {
            channelRef.get().send(null, m);
        }
    }

    private static void send(ClientSession session, ByteBuffer[] msgs) {
        if (msgs == null || session == null) {
            return;
        }
        for (ByteBuffer m : msgs) {
            session.send(m);
        }
    }
}
