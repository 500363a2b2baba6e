/*
 * Keeps planets by name as managed references and adds, spawns and deletes them, refreshing each
 * planet's links on every change. Planets report pirate deaths and kills here, and PirateManager
 * collects them through read-and-reset getters, so each read covers only the time since the
 * previous one.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlanetManager implements ManagedObject, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Declare the logger.
	 */
	private static final Logger logger = Logger.getLogger(PlanetManager.class.getName());

	private final HashMap<String, ManagedReference<Planet>> planets = new HashMap<String, ManagedReference<Planet>>();

	private int pirateDeaths = 0;
	private int pirateKills = 0;
	private int spawnCount = 1;

	/**
	 * Returns the count since the last call and resets it to zero, so a second call in the same
	 * interval returns 0.
	 */
	protected int getPirateDeaths() {
		int temp = pirateDeaths;
		pirateDeaths = 0;

		return temp;
	}

	protected void addPirateDeath() {
		pirateDeaths++;
	}

	protected int getPirateKills() {
		int temp = pirateKills;
		pirateKills = 0;

		return temp;
	}

	protected void addPirateKill() {
		pirateKills++;
	}

	public boolean addPlanet(String pName) {
		DataManager d = AppContext.getDataManager();

		if ((!planets.isEmpty()) && planets.containsKey(pName)) {
			return false; // planet already exists
		}

		Planet planet = new Planet(pName,d.createReference(this));
		planets.put(pName, d.createReference(planet));
		// The new planet is checked against every stored planet and linked to those within ten
		// grid steps.
		updateConnections(planet);

		return true;
	}

	// helper function for pirates
	protected String spawnPlanet() {
		// Uses a randomly chosen existing planet as spawner; with no planets, nextInt(0) throws
		// IllegalArgumentException.
		return spawnPlanet(((Planet) ((ManagedReference<?>) planets.values().toArray()
				[new Random().nextInt(planets.size())]).get()).getName());
	}

	public String spawnPlanet(String spawner) {
		// Names run "Spawn #1", "Spawn #2", and so on, after the seed planet "Spawn #0". The
		// counter advances even when the spawn fails.
		return spawnPlanet(spawner, "Spawn #"
				+ Integer.toString(spawnCount++));
	}

	/**
	 * Returns the new name, or null when the spawner is unknown or finds no free cell. Only a
	 * successful spawn is stored, linked and added to the Galaxy 1 zone.
	 */
	public String spawnPlanet(String spawner, String name) {
		if (planets.containsKey(spawner)) {
			Planet p;
			logger.log(Level.INFO, "Spawning planet '".concat(name)
					.concat("' from planet '").concat(spawner).concat("'"));
			if ((p = getPlanet(spawner).spawnNewPlanet(name, AppContext
					.getDataManager().createReference(this))) != null) {
				planets.put(name,
						AppContext.getDataManager().createReference(p));
				updateConnections(p);
				ZoneManager.get().addObjectToZone("Galaxy 1", p);
				return p.getName();
			}

		}
		return null;
	}

	public void deletePlanet(String pName) {
		Planet p;
		if ((p = getPlanet(pName)) == null) {
			logger.log(Level.WARNING,
					"Attempted to delete non-existant planet named '"
							.concat(pName).concat("'"));
			return;
		}

		// Links are severed while the planet is still in the map, and only then is its entry
		// removed.
		deleteConnections(p);
		planets.remove(pName);
		logger.log(Level.INFO, "Deleted planet named '".concat(pName)
				.concat("'"));
	}

	public Planet getPlanet(String pName) {
		if (planets.containsKey(pName)) {
			return planets.get(pName).get();
		} else {
			return null;
		}
	}

	public String[] getPlanetNames() {
		return planets.keySet().toArray(new String[planets.size()]);
	}

	public int getNumPlanets() {
		return planets.size();
	}

	/**
	 * Returns false when the planet is missing, otherwise the result of Planet.addPlayer, which is
	 * true only for a player already recorded there.
	 */
	public boolean AddPlayerToPlanet(DSPlayer player, String planetName) {
		
		System.out.printf("--->>> Add [Player:%s] into [Planet:%s]\n", player.getName(), planetName);
		return getPlanet(planetName) == null ? false : getPlanet(planetName)
				.addPlayer(player);
	}

	private void updateConnections(Planet p) {
		for (ManagedReference<Planet> m : planets.values()) {
			p.checkForConnection(m);
		}
	}

	private void deleteConnections(Planet p) {
		for (ManagedReference<Planet> m : planets.values()) {
			p.checkForDisconnection(m);
		}
	}
}
