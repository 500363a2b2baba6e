/*
 * Models one planet in the galaxy zone: a grid cell and world position, a population grown by a
 * periodic task, two-way links to nearby planets, and one minigame cluster and one waiting-room
 * cluster per game type. When growth passes the maximum, the planet asks its PlanetManager to
 * spawn a neighbour, which calls back into spawnNewPlanet to pick a free cell. An attack pauses
 * growth until minigame results defend the planet or razePlanet removes it from the zone, the
 * manager and the data store. Zone callbacks send state as UTF-8 messages whose fields are
 * separated by character code 1.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.PeriodicTaskHandle;
import com.sun.sgs.app.Task;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Planet implements ZonedObject, Serializable, Task {

	private static final long serialVersionUID = 1L;

	/**
	 * Declare the logger.
	 */
	private static final Logger logger = Logger.getLogger(Planet.class.getName());

	private static final int POP_GROWTH_TIME = 5000; // how often should the
														// population grow
	private static final int POP_GROWTH_INC = 30; // the maximum amount the
													// population can grow each
													// time period
	private static final float POP_OVERGROWTH_PEN = 0.10f;
	/**
	 * Each grid step spans GRID_SIZE world units and also shifts the other axis by GRID_SIZE /
	 * GRID_REPEAT, so the grid is slightly skewed.
	 */
	public static final float GRID_REPEAT = 8;
	public static final float GRID_SIZE = 3;
	/**
	 * NO_SPAWN_ZONE is the Manhattan grid distance within which no planet may spawn near a
	 * connected planet; SPAWN_RANGE is the largest distance searched for a spawn cell.
	 */
	public static final int NO_SPAWN_ZONE = 4;
	public static final int SPAWN_RANGE = 7;
	public static final String MESSAGE_CHARSET = "UTF-8";

	private final Set<ManagedReference<DSPlayer>> players = new HashSet<ManagedReference<DSPlayer>>();
	
	/**
	 * Both maps are keyed by game type name and filled together by addGameType, so a key in one is
	 * expected in the other.
	 */
	private final HashMap<String, ManagedReference<MinigameCluster>> mgc = new HashMap<String, ManagedReference<MinigameCluster>>();
	private final HashMap<String, ManagedReference<WaitingRoomCluster>> wrc = new HashMap<String, ManagedReference<WaitingRoomCluster>>();

	private final Set<ManagedReference<Planet>> connections = new HashSet<ManagedReference<Planet>>();
	private final ManagedReference<PlanetManager> managedBy;

	private ManagedReference<Pirate> attackedBy = null;
	private ManagedReference<Zone> currentZoneRef;

	private String name;

	private ManagedReference<Point> gridPoint;

	private float x = 0;
	private float y = 0;
    private int type = -1;

	private String gametype;
	private int population = 500;
	private int populationMax = 1000;
	/**
	 * Set when no legal spawn cell was found and cleared by checkForDisconnection; while set,
	 * overgrowth is taken back instead of spawning, and PirateManager mostly halves attacks on it.
	 */
	private boolean spaceLocked = false;
	private boolean underAttack = false;

	private Random r = new Random();

	private PeriodicTaskHandle handle;

	/**
	 * Set through setZoneReference; attackersDefeated sends through it, so the planet must be in a
	 * zone before an attack ends.
	 */
	private ManagedReference<Zone> zoneRef = null;

	public Planet(String rName, ManagedReference<PlanetManager> management) {
		name = rName;
		managedBy = management;

		DataManager d = AppContext.getDataManager();

		gridPoint = d.createReference(new Point());
		
		// TODO: change this and addPlanet in PlanetManager so that type can be specified in the constructor, instead of being assigned later
		
		type = r.nextInt(4);
		
		if (type == 0)
			gametype = "FootRace";
		else if (type == 1)
			gametype = "StarCollector";
		else if (type == 2)
			gametype = "PocketfulStar";
		else if (type == 3)
			gametype = "WhacAMole";
		this.addGameType(gametype);

		// population growth runs periodically, starting at a random offset
		handle = AppContext.getTaskManager().schedulePeriodicTask(this, r.nextInt(POP_GROWTH_TIME), POP_GROWTH_TIME);
	}

	public Planet(String rName, float x, float y, ManagedReference<PlanetManager> management) {
		name = rName;
		managedBy = management;

		DataManager d = AppContext.getDataManager();

		gridPoint = d.createReference(new Point());
		// World position is divided by 3 + 3 / 8 = 3.375 and truncated, so x = 10 falls in grid
		// cell 2.
		gridPoint.get().x = (int) (x * (1 / (GRID_SIZE + GRID_SIZE / GRID_REPEAT)));
		gridPoint.get().y = (int) (y * (1 / (GRID_SIZE + GRID_SIZE / GRID_REPEAT)));

		this.x = x;
		this.y = y;
        // TODO: change this and addPlanet in PlanetManager so that type can
        // be specified in the constructor, instead of being assigned later
        type = r.nextInt(4);
        gametype = typeToString(type);
        this.addGameType(gametype);

		// population growth runs periodically, starting at a random offset
		handle = AppContext.getTaskManager().schedulePeriodicTask(this,
				r.nextInt(POP_GROWTH_TIME), POP_GROWTH_TIME);
	}
	
	//helper function
	public String typeToString(int t) {
    	if (t == 0)
			return "FootRace";
		else if (t == 1)
			return "StarCollector";
		else if (t == 2)
			return "PocketfulStar";
		else if (t == 3)
			return "WhacAMole";
		return null;
    }
	
	public Planet spawnNewPlanet(String name,
			ManagedReference<PlanetManager> management) {
		
		DataManager d = AppContext.getDataManager();
		
		Planet p;
		
		// Null when every candidate is too close to a connected planet; this planet is then
		// space-locked and stops trying to spawn.
		Point spawnPoint = getSpawnLocation();
		
		if (spawnPoint == null) {
			spaceLocked = true;
			logger.log(Level.INFO, "Planet failed to find legal spawn");
			return null;
		} else {
			p = new Planet(name, management);
			p.gridPoint = AppContext.getDataManager().createReference(spawnPoint);
			logger.log(Level.INFO, "Planet Grid X: ".concat(Integer.toString(gridPoint.get().x)).concat(", Y: ").
					concat(Integer.toString(gridPoint.get().y)));
			// Cell (4, 8) gives x = (4 + 8 / 8) * 3 = 15 and y = (8 + 4 / 8) * 3 = 25.5;
			// GRID_REPEAT is a float, so the division keeps its fraction.
			p.x = (spawnPoint.x + (spawnPoint.y / GRID_REPEAT)) * GRID_SIZE;
			p.y = (spawnPoint.y + (spawnPoint.x / GRID_REPEAT)) * GRID_SIZE;
		}
		
		
		// The link goes both ways, so checkSpawns on either planet keeps later spawns away from
		// the other.
		p.connections.add(d.createReference(this));
		this.connections.add(d.createReference(p));
		
		logger.log(Level.INFO, "Planet spawned at location X: ".concat(Float.toString(p.x)).concat(", Y: ").concat(Float.toString(p.y)));

		return p;
	}

	/**
	 * Every so often planets must recalculate their current population.
	 */
	public void run() throws Exception {
		if (underAttack)
			return; // can't grow when under attack!

		int inc = r.nextInt(POP_GROWTH_INC);

		// Example: 990 plus 20 gives 1010, above 1000. Unlocked, a successful spawn splits it into
		// 505 here and 505 on the new planet, while a failed spawn leaves 1010 and space-locks
		// this planet. Locked, 90 percent of the increment is taken back: 1010 minus 18.0 leaves
		// 992, truncated to int by the compound assignment.
		if ((population += inc) > populationMax) {
			if (!spaceLocked) {
				String s;
				// overpopulation, spawn planet if possible
				if ((s = managedBy.get().spawnPlanet(this.name)) != null) {
					managedBy.get().getPlanet(s).population = population / 2;
					population /= 2;
				}
			} else {
				population -= inc * (1 - POP_OVERGROWTH_PEN);
			}
		}
	}

	protected void comeUnderAttack(Pirate p) {
		attackedBy = AppContext.getDataManager().createReference(p);
		underAttack = true;

		// TODO: broadcast to clients on this planet that planet is under attack
	}

	/**
	 * A name already present in either map adds nothing, so repeated calls create no extra
	 * clusters.
	 */
	public void addGameType(String name) {
		if (mgc.containsKey(name))
			return;
		if (wrc.containsKey(name))
			return;

		DataManager d = AppContext.getDataManager();
		logger.log(Level.INFO, "Game type: {0} added to planet {1}", new Object[]{name,this.name});
		mgc.put(name,
				d.createReference(new MinigameCluster(this)));
		wrc.put(name,
				d.createReference(new WaitingRoomCluster()));
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Inclusive Manhattan distance test: cell (0, 0) and point (3, 4) are 7 apart, and 7 < 7 + 1
	 * holds for range 7.
	 */
	public boolean isInRange(int checkX, int checkY, int range) {
		if (Math.abs(checkX - gridPoint.get().x)
				+ Math.abs(checkY - gridPoint.get().y) < range + 1) {
			return true;
		}
		return false;
	}

	public boolean isSpaceLocked() {
		return spaceLocked;
	}

	public boolean isUnderAttack() {
		return underAttack;
	}

	/**
	 * Returns the damage dealt. If the population drops below zero, it is set to 0 and the
	 * negative value is returned instead: population 30 and power 50 return -20.
	 */
	protected int attackPopulation(int power) {
		population -= power;
		if (population < 0) {
			int temp = population;
			population = 0;
			return temp;
		} else {
			return power;
		}
	}

	/**
	 * Ends the attack, counts a pirate death for PirateManager's next interval and adds ten
	 * population per strength point, so strength 15 adds 150. The zone then receives the name,
	 * strength and type.
	 */
	public void attackersDefeated(int attackerStrength) {
		underAttack = false;
		attackedBy = null;

		managedBy.get().addPirateDeath();
		population += attackerStrength * 10;

		System.out.printf("--->>> here to send out the win result:[%d]\n",
				attackerStrength);
		ByteBuffer[] byteBuffer = new ByteBuffer[1];
		byteBuffer[0] = encodeString("PD"
				+ getName()
				+ Character.toString((char) 1)
				+ Integer.toString(attackerStrength)
				+ Character.toString((char) 1)
				+ Integer.toString(type));
		zoneRef.get().zoneSendMesg(byteBuffer);
	}

	/**
	 * A positive result goes to the current attacker, or with no attack adds ten population per
	 * point; zero or negative results change nothing.
	 */
	protected void handleMinigameResult(int i) {
		System.out.printf("--->>> handle manigame result:[%d]\n", i);
		if (i > 0 && underAttack) {
			attackedBy.get().planetDefended(i);
		} else if (i > 0) {
			population += i * 10;
			// TODO: broadcast to clients on this planet that planet is safe
		}
	}

	/**
	 * Only a planet with no minigames of its type is razed. The growth task is cancelled first so
	 * it no longer runs on this planet, and data store removal comes last because the steps before
	 * it still use this object.
	 */
	protected boolean razePlanet() {
		// TODO: broadcast to clients on this planet that planet has been
		// destroyed
		if (this.getMGC(this.gametype).getNumMinigames() == 0) {

			handle.cancel();

			ZoneManager.get().removeObjectFromZone("Galaxy 1", this);

			managedBy.get().addPirateKill();

			managedBy.get().deletePlanet(name);

			AppContext.getDataManager().removeObject(this);

			return true;
		} else {
			return false;
		}
	}

	public int getPopulation() {
		return population;
	}

	public int getPopulationMax() {
		return populationMax;
	}
	
	public int getType() {
		return type;
	}

	protected boolean addPlayer(DSPlayer p) {
		ManagedReference<DSPlayer> pRef = AppContext.getDataManager().createReference(p);

		if (players.contains(pRef)) {
			return true;
		} else {
			System.out.printf("--->>> [Planet:%s] add [player:%s].\n", this.name, p.getName());
			p.enterPlanet(this);

			return false;
		}

	}

	public boolean addPlayerToGame(DSPlayer p) {
		ManagedReference<DSPlayer> pRef = AppContext.getDataManager().createReference(p);

		if (players.contains(pRef)) {
			return true;
		} else {
			Minigame game = getMGC(gametype).addMinigame(getMinigameInstance(this.gametype, this.gametype));
			
			WaitingRoom wrRef = getWRC(gametype).addRoom(new WaitingRoom(gametype, getWRC(gametype)));
			
			
			wrRef.addPlayer(p);
			wrRef.setGame(game);
			
			
			
			
			
			return false;
		}
	}

	protected void removePlayer(DSPlayer p) {
		try {
			players.remove(AppContext.getDataManager().createReference(p));
		} catch (java.lang.NullPointerException e) {
			logger.log(Level.INFO, "Null Pointer Exception in removePlayer.s");
		}

		// TODO: broadcast to clients on this planet that a player has left
	}

	/**
	 * Links planets within ten grid steps, adding each to the other's set so the link stays
	 * symmetric.
	 */
	protected void checkForConnection(ManagedReference<Planet> p) {
		if (this.isInRange(p.get().gridPoint.get().x,
				p.get().gridPoint.get().y, 10) && !connections.contains(p)) {
			logger.log(Level.INFO, "Creating connection between Planet '"
					.concat(name).concat("' and Planet '")
					.concat(p.get().name).concat("'"));
			connections.add(p);
			p.get().connections
					.add(AppContext.getDataManager().createReference(this));
		}
	}

	/**
	 * Removes the link on both sides and lifts this planet's space lock, so overgrowth may try to
	 * spawn again.
	 */
	protected void checkForDisconnection(ManagedReference<Planet> p) {
		if (this.isInRange(p.get().gridPoint.get().x,
				p.get().gridPoint.get().y, 10) && connections.contains(p)) {
			logger.log(Level.INFO, "Severing connection between Planet '"
					.concat(name).concat("' and Planet '")
					.concat(p.get().name).concat("'"));
			connections.remove(p);
			p.get().connections.remove(AppContext.getDataManager()
					.createReference(this));
			spaceLocked = false;
		}
	}

	// returns the correct inherited Minigame class for a given game
	private Minigame getMinigameInstance(String type, String name)
	{
		if(type.compareTo("FootRace") == 0)
		{
			return new Game(name);
		}
		else if(type.compareTo("StarCollector") == 0)
		{
			return new StarCollector(name);
		}
		else if(type.compareTo("PocketfulStar") == 0)
		{
			return new PocketfulStar(name);
		}
		else if(type.compareTo("WhacAMole") == 0)
		{
			return new WhacAMole(name);
		}
		else
		{
			return null;
		}
	}
	/**
	 * After a warning, returns null for a type without a cluster; callers use the result directly,
	 * so the type must have gone through addGameType.
	 */
	private MinigameCluster getMGC(String type)
	{
		if (mgc.containsKey(type))
			return mgc.get(type).get();
		else
			logger.log(Level.WARNING, "Game type: {0} not found in WaitingRoomCluster",
					new Object[]{type});
			return null;
	}

	private WaitingRoomCluster getWRC(String type)
	{
		if (wrc.containsKey(type))
			return wrc.get(type).get();
		else
			logger.log(Level.WARNING, "Game type: {0} not found in WaitingRoomCluster",
					new Object[]{type});
			return null;
	}
	
	private Point getSpawnLocation() {
		ArrayList<Point> legalSpawns = checkSpawns(getPossibleSpawns(
				new ArrayList<Point>(), SPAWN_RANGE));
		
		if (legalSpawns.size() == 0)
			return null;
		else
			return legalSpawns.get(r.nextInt(legalSpawns.size()));
	}
	
	/**
	 * Filters the list in place, dropping any candidate within NO_SPAWN_ZONE of a connected
	 * planet; after a removal the index stays put because the next element shifts into it.
	 */
	private ArrayList<Point> checkSpawns(ArrayList<Point> a) {
		
		int i, j;
		
		for (ManagedReference<Planet> m : connections) {
			i = 0;
			j = a.size();
			Planet p = m.get();
			while (i < j) {
				if (p.isInRange(a.get(i).x, a.get(i).y, NO_SPAWN_ZONE)) {
					a.remove(i);
					j--;
				} else {
					i++;
				}
			}
		}
		
		return a;
	}

	/**
	 * Collects rings at Manhattan distance r, recursing down to NO_SPAWN_ZONE + 1. Each ring walks
	 * dx from r to 0 while dy rises, mirroring across both axes without doubling the axis cells,
	 * so a ring holds 4r cells: 28 + 24 + 20 = 72 candidates for range 7.
	 */
	private ArrayList<Point> getPossibleSpawns(ArrayList<Point> a, int r) {
		if (r <= NO_SPAWN_ZONE)
			return a;
		
		int dx = r;
		int dy = 0;
		
		while (dx > -1) {
			a.add(new Point(gridPoint.get().x + dx, gridPoint.get().y + dy));
			if (dy > 0)
				a.add(new Point(gridPoint.get().x + dx, gridPoint.get().y - dy));
			if (dx > 0) {
				a.add(new Point(gridPoint.get().x - dx, gridPoint.get().y + dy));
				if (dy > 0)
					a.add(new Point(gridPoint.get().x - dx, gridPoint.get().y
							- dy));
			}
			dx--;
			dy++;
		}
		
		return getPossibleSpawns(a, r - 1);
	}

	@Override
	// Inform players about either the planet or impending pirate attacks here
	public ByteBuffer[] onZoneJoin(ZonedObject zo) {
		ByteBuffer[] commands = null;
		
		// Joining clients always get name, position and type; during an attack a second message
		// with name and type follows.
		if (!underAttack) {
			
			commands = new ByteBuffer[1];
			commands[0] = encodeString("CP" + name + Character.toString((char)1)
					+ Float.toString(x) + Character.toString((char)1)
					+ Float.toString(y) + Character.toString((char)1)
                    + Integer.toString(type));
			
		} else {
			
			commands = new ByteBuffer[2];
			commands[0] = encodeString("CP" + name + Character.toString((char)1)
					+ Float.toString(x) + Character.toString((char)1)
					+ Float.toString(y) + Character.toString((char)1)
					+ Integer.toString(type));
			commands[1] = encodeString("PI" + name
								+ Character.toString((char) 1)
								+ Integer.toString(type));
                    
			// TODO: add some sort of attack sign, either a Pirate object or
			// damage amount.
		}
		
		
		return commands;
	}

	@Override
	// Inform players exactly which planet has become inactive
	public ByteBuffer[] onZoneLeave(ZonedObject zo) {
		ByteBuffer[] commands = new ByteBuffer[1];
		commands[0] = encodeString("DP" + name);
		return commands;
	}

	@Override
	public void setZoneReference(ManagedReference<Zone> zRef) {
		this.zoneRef = zRef;
		
	}

	@Override
	public boolean receiveZoneMsg(Channel channel, ClientSession sender, String msg) {
		return false; // planets do not handle client messages
	}
	/**
	 * Every Java platform must support UTF-8, so the Error branch is not expected to run.
	 */
	protected static ByteBuffer encodeString(String s) {
		try
		{
			return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
		}
	}
}
