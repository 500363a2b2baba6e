/*
 * End-to-end tests that drive the running test kernel through TestClient connections, each logging
 * in a player under its own name and checking what that player and the shared watcher receive.
 * Helpers inherited from KernelTest read planets, attacks and populations back out of the messages
 * each client has logged. planetOfType and assertGain pick or grow suitable planets before games
 * are scored. Because the watcher has heard everything since startup, several tests compare a new
 * player's view of the world with the watcher's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** One test a job of the server, each as players do it on the real kernel. */
public class JobsTest extends KernelTest {

    @Test
    public void startsWithTheSeedPlanetAndFourSpawnedAtGridDistanceFiveToSeven() {
        assertTrue(kernel.logHas("DarkspaceServer: application is ready"));
        Map<String, float[]> at = new HashMap<String, float[]>();
        for (String cp : watcher.all("", "CP")) {
            // Each CP body after its two-letter prefix holds the name, x and y, separated by SEP.
            String[] f = cp.substring(2).split(SEP);
            at.put(f[0], new float[] {Float.parseFloat(f[1]), Float.parseFloat(f[2])});
        }
        assertEquals(5, at.size());
        assertTrue(at.containsKey("Spawn #0"));

        String log = String.join("\n", kernel.log);
        // Only log text before the ready line is searched, so the count covers only spawns logged
        // during startup; group 1 is the child and group 2 the parent.
        Matcher spawn = Pattern.compile("Spawning planet '(.*)' from planet '(.*)'")
                .matcher(log.substring(0, log.indexOf("application is ready")));
        int spawned = 0;
        while (spawn.find()) {
            int[] child = grid(at.get(spawn.group(1))), parent = grid(at.get(spawn.group(2)));
            // This is Manhattan distance on the grid, so a child at (6,1) and a parent at (0,0)
            // are 7 apart.
            int distance = Math.abs(child[0] - parent[0]) + Math.abs(child[1] - parent[1]);
            assertTrue(distance >= 5 && distance <= 7);
            spawned++;
        }
        assertEquals(4, spawned);
    }

    /** The grid point whose world position, x = (gx + gy / 8) * 3 and y = (gy + gx / 8) * 3, is the one given. */
    static int[] grid(float[] world) {
        // Inverts the mapping: with a = x/3 and b = y/3, a = gx + gy/8 and b = gy + gx/8, so gx =
        // (64a - 8b)/63. For example world (3.75, 6.375) gives a = 1.25, b = 2.125, gx = 63/63 = 1
        // and gy = 126/63 = 2. The asserts then check that the rounded point maps back within
        // 0.0001.
        float a = world[0] / 3, b = world[1] / 3;
        int gx = Math.round((64 * a - 8 * b) / 63), gy = Math.round((64 * b - 8 * a) / 63);
        assertEquals(world[0], (gx + gy / 8f) * 3, 0.0001);
        assertEquals(world[1], (gy + gx / 8f) * 3, 0.0001);
        return new int[] {gx, gy};
    }

    @Test
    public void logInGetsTheWorldTheInventoryAndTheChannel() throws Exception {
        TestClient ann = player("ann");
        assertEquals(planets(watcher).keySet(), planets(ann).keySet());
        // Every planet the watcher last heard as attacked must also reach the new player as a PI
        // message.
        for (String planet : planets(ann).keySet())
            if (attacked(watcher, planet)) assertNotNull(ann.find(null, "PI" + planet + SEP));
        assertNotNull(ann.find("", inventoryGroup("All")));
        assertTrue(ann.channels.containsKey(WORLD));
        // The watcher must hear the N, X, Y and H messages for the new player, with zero values.
        for (String m : new String[] {"Nann", "Xann" + SEP + "0.0", "Yann" + SEP + "0.0", "Hann" + SEP + "0.0"})
            watcher.await(WORLD, m);
    }

    @Test
    public void aFirstMessageThatIsNotALoginDisconnects() throws Exception {
        TestClient eve = new TestClient("eve", kernel.port);
        // A bare LOG carries no name, so LoginValidation asks for a disconnect and the player is
        // never started or announced.
        eve.send("LOG");
        TestClient.waitFor(() -> eve.disconnected);
        assertNull(eve.find("", "START"));
        assertNull(watcher.find(WORLD, "Neve"));
    }

    @Test
    public void chatReachesEveryPlayer() throws Exception {
        TestClient cid = player("cid");
        cid.send(WORLD, "CThello all");
        // The CT prefix is kept, and the sender's name and SEP are put in front of the text.
        watcher.await(WORLD, "CTcid" + SEP + "hello all");
    }

    @Test
    public void movesAndTurnsAreSentAndShownToLaterPlayers() throws Exception {
        TestClient dan = player("dan");
        dan.send(WORLD, "POS" + SEP + "1.5" + SEP + "-2.5");
        dan.send(WORLD, "SPH45");
        watcher.await(WORLD, "POSdan" + SEP + "1.5" + SEP + "-2.5");
        watcher.await(WORLD, "Hdan" + SEP + "45");
        TestClient later = player("later");
        later.await("", "Xdan" + SEP + "1.5");
        later.await("", "Ydan" + SEP + "-2.5");
        // The later player gets the heading formatted as a float, 45.0, while the broadcast
        // carried the text as sent.
        later.await("", "Hdan" + SEP + "45.0");
    }

    @Test
    public void everyPlanetCanBeEntered() throws Exception {
        TestClient fay = player("fay");
        // Any parsed population passes; the real check is that entering each planet brings back a
        // UDP reply.
        for (String planet : planets(fay).keySet())
            assertTrue(population(fay, planet) >= 0);
    }

    @Test
    public void aMinigameStartsWithItsChannel() throws Exception {
        TestClient gus = player("gus");
        String planet = planetOfType(gus, 0);
        String channel = enterGame(gus, planet);
        // Game channels are numbered by planet type plus one, so type 0 gives Game Channel1.
        assertEquals("Game Channel" + (planets(gus).get(planet) + 1), channel);
        gus.send(channel, "Chi there");
        // Chat on a game channel comes back with the char 3 after C and no separator between name
        // and text.
        gus.await(channel, "C" + (char) 3 + "gushi there");
        for (String m : BEST[planets(gus).get(planet)]) gus.send(channel, m);
        gus.await(null, "XMG");
    }

    @Test
    public void footRaceResultTen() throws Exception {
        TestClient hal = player("hal");
        // With result 10, one game must gain at least 100 population and less than 130.
        assertGain(hal, 0, 10, new String[] {"ER10"});
        assertNotNull(hal.find("Game Channel1", "XMGFootRace"));
    }

    @Test
    public void starCollectorResultTwentyAboveTwoHundred() throws Exception {
        TestClient ida = player("ida");
        // A score of 201 counts as result 20, so the gain must be 200 to 229.
        assertGain(ida, 1, 20, new String[] {"ER201"});
        assertNotNull(ida.find("Game Channel2", "XMGStarCollector"));
    }

    @Test
    public void whacAMoleResultAsSent() throws Exception {
        TestClient jon = player("jon");
        assertGain(jon, 3, 10, new String[] {"ER10"});
        assertNotNull(jon.find("Game Channel4", "XMGWhacAMole"));
    }

    @Test
    public void pocketfulStarAwardsAMouseBelowFiftyFive() throws Exception {
        TestClient kim = player("kim");
        // Scoring 54 and ending gives result 10 and awards a Mouse, which is still listed under
        // All after logging back in.
        assertGain(kim, 2, 10, new String[] {"SCR54", "ER"});
        kim.await("", "ANIAll;Mouse;1;Award from PocketfulStar minigame");
        assertNotNull(kim.find("", "XMGPocketfulStar"));
        kim.logout();
        player("kim").await("", inventoryItem("All", "Mouse", 1));
    }

    @Test
    public void aDefendedPlanetIsToldToEveryPlayer() throws Exception {
        TestClient lee = player("lee");
        // Waits until some planet is attacked, then picks the attacked planet with the highest
        // population, keeping the first on ties.
        TestClient.waitFor(() -> planets(lee).keySet().stream().anyMatch(p -> attacked(lee, p)));
        String planet = null;
        int most = -1;
        for (String p : planets(lee).keySet()) {
            int population = attacked(lee, p) ? population(lee, p) : -1;
            if (population > most) {
                most = population;
                planet = p;
            }
        }
        int type = planets(lee).get(planet);
        // Best games are replayed up to five times, stopping once a PD for the planet has been
        // heard.
        for (int i = 0; i < 5 && attacked(lee, planet); i++) play(lee, planet, BEST[type]);
        watcher.await(WORLD, "PD" + planet + SEP);
        String pd = lee.await(WORLD, "PD" + planet + SEP);
        // The PD message carries the planet, a number and the planet's type.
        assertTrue(pd.matches("PD" + Pattern.quote(planet) + SEP + "\\d+" + SEP + type));
    }

    @Test
    public void inventoryChangesAreKept() throws Exception {
        TestClient max = player("max");
        max.send("ANGToys");
        max.send("ANIToys;Ball;3");
        max.await("", "ANIAll;Ball;3");
        max.send("ANIToys;Ball;2");
        max.send("USEToys;Ball");
        max.await("", "USEToys;Ball");
        max.logout();
        // Adding 3 and 2 Balls and using one leaves 4 under Toys at the next login; each add is
        // echoed under All.
        player("max").await("", inventoryItem("Toys", "Ball", 4));
    }

    @Test
    public void aFunctionPacketCallsThePlayersMethod() throws Exception {
        TestClient ned = player("ned");
        // A non-login message after login must not disconnect; the function packet then makes
        // relaySend send its one string back to the client.
        ned.send("XYZ");
        ned.send(PandaCommander.ComposeFunctionPacketWithArgs("player", "relaySend", (short) 1,
                new short[] {PandaCommander.VAR_STRING}, new String[] {"echo me"}));
        ned.await("", "echo me");
    }

    @Test
    public void aPlayerWhoLeavesIsToldOfAndComesBackToTheWorld() throws Exception {
        TestClient oda = player("oda");
        oda.send("ANIHats;Cap;1");
        oda.await("", "ANIAll;Cap;1");
        oda.logout();
        // Leaving is announced with D on the world channel, and coming back lists the same
        // planets, the kept item and a new N.
        watcher.await(WORLD, "Doda");
        TestClient back = player("oda");
        assertEquals(planets(watcher).keySet(), planets(back).keySet());
        back.await("", inventoryItem("Hats", "Cap", 1));
        watcher.await(WORLD, "Noda");
    }

    @Test
    public void theGalaxyGrowsSpawnsAndIsAttacked() throws Exception {
        TestClient pia = player("pia");
        String planet = planets(pia).keySet().stream().filter(p -> !attacked(pia, p)).findFirst().get();
        int before = population(pia, planet);
        // First waits for an unattacked planet either to be attacked or to grow past its starting
        // population.
        TestClient.waitFor(() -> attacked(pia, planet) || population(pia, planet) > before);

        Set<String> known = new HashSet<String>(planets(watcher).keySet());
        // Up to 40 growth rounds are played until the watcher knows a planet it did not know
        // before, that is, a spawn.
        for (int i = 0; i < 40 && known.containsAll(planets(watcher).keySet()); i++) grow(pia, null);
        assertFalse(known.containsAll(planets(watcher).keySet()));
        watcher.await(WORLD, "PI");
        long end = System.currentTimeMillis() + 400000;
        while (watcher.find(WORLD, "DP") == null && System.currentTimeMillis() < end) Thread.sleep(500);
        assertNotNull(watcher.find(WORLD, "DP"));
    }
}
