import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.PeriodicTaskHandle;
import com.sun.sgs.app.Task;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a computer-controlled enemy attacking Planets.
 */
public class Pirate implements ZonedObject, Serializable, Task {
	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = Logger.getLogger(Pirate.class.getName());
	
	/**
	 * The first run comes 800 ms after construction, then one run every 1500 ms.
	 */
	private static final int ACTIVATION_RATE = 1500;  // Pirate activates every 1.5 seconds
	private static final int PIRRATE_START_AFTER = 800;
	
	// Define the character encoding when converting between String and ByteBuffer.
    public static final String MESSAGE_CHARSET = "UTF-8";
  
	private int strength = 1;
	private int maxStrength = 10;
	private int damageDone = 0;  // How much power the pirate has acquired since spawning
	private boolean isAttacking = false;  // Is the pirate attacking a planet?
	private String win = null;	// The name of the planet won (if any)
	
	private ManagedReference<Zone> zoneRef = null;  // The zone this pirate is in
	private ManagedReference<Planet> target;  // The planet being attacked
	private PeriodicTaskHandle handle;  // Handle to the pirate's activation
	
	Pirate() {
		// Scheduling starts in the constructor, so run fires before any attack begins and does
		// nothing until isAttacking is set.
		handle = AppContext.getTaskManager().schedulePeriodicTask(this, PIRRATE_START_AFTER, ACTIVATION_RATE);
	}
	
	Pirate (int strengthLimit) {
		// A limit of 1 or less keeps the default maximum strength of 10.
		if (strengthLimit > 1) {  // Only accept limits above 1
			maxStrength = strengthLimit;
		}
		
		handle = AppContext.getTaskManager().schedulePeriodicTask(this, PIRRATE_START_AFTER, ACTIVATION_RATE);
	}
	
	/**
	 * During each activation, the pirate attacks the current target.
	 */
	public void run() throws Exception {
		if (isAttacking) {
			Planet p = getTarget();
			
			// damageDone accumulates whatever attackPopulation returns on each activation.
			damageDone += p.attackPopulation(strength);  // Attack the targeted planet
			
			// The && short-circuits, so razePlanet is called only once the population has reached
			// 0.
			if (p.getPopulation() == 0 && p.razePlanet()) {  // Destroyed?
				// Now win
				win = p.getName();
				// End this pirate object
				logger.log(Level.INFO, "A pirate has successfully destroyed the planet " + win);
				destroyPirate();
			}
		}
	}
	
	/**
	 * Returns the strength of the pirate
	 * @return The strength of the pirate
	 */
	public int getStrength() {
		return strength;
	}
	
	/**
	 * Is this pirate attacking a planet?
	 * @return True if the pirate is attacking, otherwise false
	 */
	public boolean isAttacking() {
		return isAttacking;
	}
	
	/**
	 * Returns the planet being targeted by this pirate
	 * @return The planet targeted by the pirate, or null if there is none
	 */
	public Planet getTarget() {
		if (target != null) {
			return target.get();
		}
		
		return null;
	}
	
	/**
	 * Called by a Planet if it has been successfully defended
	 * @param power The amount by which the planet has defended itself
	 */
	protected void planetDefended(int power) {
		logger.log(Level.INFO, "Planet " + getTarget().getName() 
					+ " reduced a pirate's effectiveness by " + Integer.toString(power));
		// Strength is clamped at 0. For example, strength 3 defended by 5 becomes 0.
		strength = Math.max(strength - power, 0);
		
		// If totally defeated non-regen
		if (strength == 0) {
			// The attack flag is cleared and the planet is told of the defeat while the target
			// reference is still readable, before the pirate is removed.
			isAttacking = false;
			getTarget().attackersDefeated(maxStrength);
			
			destroyPirate();
		}
	}
	
	/**
	 * Sets the pirate to attack the target instead if it's an available
	 * planet to attack.
	 * @param p The planet to attack
	 */
	protected boolean beginAttack(Planet p) {
		// A pirate attacks one planet at a time, and a planet that is already under attack is
		// refused.
		if (!isAttacking && !p.isUnderAttack()) {
			p.comeUnderAttack(this);
			target = AppContext.getDataManager().createReference(p);
			// Strength is restored to its maximum at the start of every attack.
			strength = maxStrength;
			isAttacking = true;
			// The zone name must match the one in destroyPirate, or the pirate stays in its zone.
			ZoneManager.get().addObjectToZone("Galaxy 1", this);
			logger.log(Level.INFO, "Pirate is now attacking planet " + p.getName());
			return true;
		}
		
		return false;
	}
	
	/**
	 * Removes the pirate from its zone and the data store and stops its activation
	 */
	private void destroyPirate() {
		logger.log(Level.INFO, "A pirate has been destroyed");
		// The pirate leaves its zone before it is removed from the data store, and its periodic
		// task is cancelled last.
		ZoneManager.get().removeObjectFromZone("Galaxy 1", this);
		AppContext.getDataManager().removeObject(this);
		handle.cancel();
	}

	/**
     * Returns the {@code ByteBuffer}s that identify the pirate and its target
     * to other objects in the zone.
     */
	@Override
	public ByteBuffer[] onZoneJoin(ZonedObject zonedObject) {
		ByteBuffer[] buffs = new ByteBuffer[1];
		// The layout is "PI", the planet name, char 0x01 as separator, then the planet type in
		// decimal. target must be set, which beginAttack does before adding the pirate to the
		// zone.
		buffs[0] =
				encodeString("PI" + getTarget().getName() + Character.toString((char)0x01)
							+ Integer.toString(getTarget().getType())
							);

		return buffs;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public ByteBuffer[] onZoneLeave(ZonedObject zonedObject) { return null; }

	/**
     * Stores the reference to the zone this object is in.
     */
	@Override
	public void setZoneReference(ManagedReference<Zone> zRef) {
		zoneRef = zRef;
	}

	/**
	 * This object cannot send or receive messages.
	 */
	@Override
	public boolean receiveZoneMsg(Channel channel, ClientSession sender, String msg) {
		// Returning false tells the caller the message was not handled.
		return false;
	}
	
	/**
	 * Helper function
	 */
	protected static ByteBuffer encodeString(String s) {
		try {
			return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
		} catch (UnsupportedEncodingException uee) {
			// Every Java platform must support UTF-8, so this exception is not expected in
			// practice.
			throw new Error("Required character set " + MESSAGE_CHARSET + " not found", uee);
		}
	}
}
