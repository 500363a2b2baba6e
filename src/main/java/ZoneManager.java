/*
 * Maps zone names to managed references to zones, and binds the single manager under a fixed name
 * in the data store so any task can fetch it through the static lookup. The add and remove helpers
 * resolve a zone by name and hand the object to that zone, which owns the joining and leaving
 * messages.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Keeps the zones by name. The one instance is bound in the data store, where {@link #get()}
 * finds it in any task.
 */
public class ZoneManager implements ManagedObject, Serializable {

    private static final long serialVersionUID = 1L;

    protected static final String BINDING = "ZoneManager";

    private final HashMap<String, ManagedReference<Zone>> zones = new HashMap<String, ManagedReference<Zone>>();

    public ZoneManager() {
        AppContext.getDataManager().setBinding(BINDING, this);
    }

    public static ZoneManager get() {
        return (ZoneManager) AppContext.getDataManager().getBinding(BINDING);
    }

    public void addZone(Zone zone) {
        DataManager d = AppContext.getDataManager();
        // Marking the manager for update before the put lets the data store save the changed map.
        d.markForUpdate(this);
        zones.put(zone.getName(), d.createReference(zone));
    }

    /**
     * Returns null for an unknown zone name.
     */
    public Zone getZone(String name) {
        ManagedReference<Zone> ref = zones.get(name);
        return ref == null ? null : ref.get();
    }

    public void addPlayerToZone(String zoneName, DSPlayer player) {
        addObjectToZone(zoneName, player);
    }

    public void addObjectToZone(String zoneName, ZonedObject obj) {
        // An unknown zone name makes getZone return null, so this call throws a
        // NullPointerException.
        getZone(zoneName).moveObjectHere(obj, null);
    }

    public void removeObjectFromZone(String zoneName, ZonedObject obj) {
        getZone(zoneName).removeObject(obj);
    }
}
