import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.PeriodicTaskHandle;
import com.sun.sgs.app.Task;

import java.io.Serializable;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Periodic task: every CHECK_INTERVAL ms it reads the kill and death counts, updates its ship
 * estimate and launches at most one new attack.
 */
public class PirateManager implements ManagedObject, Serializable, Task {
	
	private static final long serialVersionUID = 1L;	
	
	/**
	 * Declare the logger.
	 */
	private static final Logger logger = Logger.getLogger(PirateManager.class.getName());
		
	/**
	 * Milliseconds, used both as the first delay and as the period.
	 */
	private static final int CHECK_INTERVAL = 5000;
	
	private ManagedReference<PlanetManager> planetManagerRef;
	
	private PeriodicTaskHandle handle = null;
	
	private Random r = new Random();
	
	/**
	 * Estimated number of pirate ships now attacking. It goes up only when attackPlanet succeeds
	 * and down by each ended attack.
	 */
	private int ships = 0;
	
	public PirateManager(ManagedReference<PlanetManager> pmr) {
		
		this.planetManagerRef = pmr;
		
		// Schedules this object as soon as it is built; handle is non-null from here on.
		startPirates();
	}
	
	public void run() throws Exception {
		PlanetManager pm = planetManagerRef.get();
		
		// find out how many ships (approx.) have attacked and been defeated recently
		
		int deaths = pm.getPirateDeaths();
		// Both getters reset their counters, so each run sees only the attacks that ended since
		// the previous run.
		int kills = pm.getPirateKills();
		
		logger.log(Level.INFO, "Pirate K/D over past interval: ".concat(Integer.toString(kills).concat(" / ")
				.concat(Integer.toString(deaths))));
		
		// A defeated pirate and a razed planet each end one attack.
		ships -= deaths + kills;
		
		// now to figure out how many ships to generate for the next interval, and if 
		// any of these ships attack
		
		// rough ratio of pirate ships to planets
		
		int pCount = (int) Math.ceil(pm.getNumPlanets() / 3.0);
		
		logger.log(Level.INFO, "Current pirate ship / planet ratio: ".concat(Integer.toString(ships).concat(" / ")
				.concat(Integer.toString(pCount))));
		
		// One ship per three planets, rounded up, e.g. 7 planets give 3 ships. At most one ship is
		// added per interval.
		if (ships < pCount) {
		
			// add a new pirate ship
			
			String[] targets = planetManagerRef.get().getPlanetNames();
			
			// Picks a random planet. Ships are counted only if the attack actually began.
			if(attackPlanet(targets[r.nextInt(targets.length)])) 
				ships++;
				
		}
		
		
		
	} // run()
	
	
	
	/**
	 * 
	 * @return true if the pirates were successfully stopped (i.e. they were going),  false
	 * otherwise
	 */
	protected boolean stopPirates() {
		if (handle == null) return false;
		// Clearing handle lets startPirates schedule the task again.
		handle.cancel();
		handle = null;
		
		return true;
	}
	
	/**
	 * 
	 * @return true if the pirates were successfully started (i.e. they were not already going),
	 * false otherwise
	 */
	protected boolean startPirates() {
		// Prevents a second periodic task from being scheduled for this object.
		if (handle != null) return false;
		
		handle = AppContext.getTaskManager().schedulePeriodicTask(this, CHECK_INTERVAL, CHECK_INTERVAL);
		
		return true;
	}
	
	/**
	 * Returns false for an unknown planet, one already under attack, or when beginAttack refuses.
	 */
	public boolean attackPlanet(String pName) {
		PlanetManager pm = planetManagerRef.get();
		
		Planet p = null;
		
		if ((p = pm.getPlanet(pName)) == null) {
			// the planet doesn't exist
			logger.log(Level.WARNING, "Attempted to attack non-existant planet: ".concat(pName));
			return false;
		} else if (p.isUnderAttack()) {
			logger.log(Level.WARNING, "Attempted to attack planet ".concat(pName).concat("that is already under attack"));
			return false;
		}
		
		Pirate pirate = null;
		
		// randomly determine attack strength
		
		int attackStrength = 10 + r.nextInt(11); // [10, 20]
		
		// Strength is 10..20. A space-locked planet usually faces half of that (5..10, integer
		// division), but with 10% chance it faces double (20..40).
		if (p.isSpaceLocked() ) {
			if (r.nextFloat() < 0.1f) {
				// unlucky - the pirate got out!
				pirate = new Pirate(attackStrength * 2); // TODO: make this more elegant
				
			} else {
				// normal case - the pirate is still space-locked
				pirate = new Pirate(attackStrength / 2);
				
			}
		} else {
			pirate = new Pirate(attackStrength);
		}
		
		if (pirate.beginAttack(p)) { 
			logger.log(Level.INFO, "New pirate ship now attacking planet ".concat(pName));
			return true; // pirate successfully launched
		} else {
			return false;
		}
	}


	
}
