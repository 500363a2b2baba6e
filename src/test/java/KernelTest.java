import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;

/**
 * Runs the application in the one test kernel and plays it as players do. A watcher player logs
 * in as soon as the kernel is ready, so it has seen the world as it started and all that was sent
 * to every player since.
 */
public abstract class KernelTest {
    static final String WORLD = "Galaxy 1";
    static final String SEP = "\001";
    static final String[] TYPES = {"FootRace", "StarCollector", "PocketfulStar", "WhacAMole"};
    /** A game that gives the planet type's highest result. */
    static final String[][] BEST = {{"ER20"}, {"ER300"}, {"SCR60", "ER"}, {"ER20"}};

    static TestKernel kernel;
    static TestClient watcher;

    @BeforeClass
    public static void startKernel() throws Exception {
        if (kernel == null) {
            kernel = new TestKernel();
            Runtime.getRuntime().addShutdownHook(new Thread(kernel::stop));
            watcher = player("watcher");
        }
    }

    static TestClient player(String name) throws Exception {
        return TestClient.play(name, kernel.port);
    }

    /** The planets the player has heard of and not heard razed, with their types. */
    static Map<String, Integer> planets(TestClient c) {
        Map<String, Integer> out = new LinkedHashMap<String, Integer>();
        for (String m : c.all(null, "CP")) {
            String[] f = m.substring(2).split(SEP);
            out.put(f[0], Integer.valueOf(f[3]));
        }
        for (String m : c.all(null, "DP")) out.remove(m.substring(2));
        return out;
    }

    /** Whether the last the player heard of the planet was a pirate's attack. */
    static boolean attacked(TestClient c, String planet) {
        boolean attacked = false;
        for (String m : c.all(null, "P")) {
            if (m.startsWith("PI" + planet + SEP)) attacked = true;
            if (m.startsWith("PD" + planet + SEP)) attacked = false;
        }
        return attacked;
    }

    /** Enters the planet and returns its population. */
    static int population(TestClient c, String planet) throws Exception {
        c.send(WORLD, "EPR" + planet);
        return Integer.parseInt(c.await("", "UDP").substring(3));
    }

    /** Enters the planet and its minigame and returns the game's channel. */
    static String enterGame(TestClient c, String planet) throws Exception {
        population(c, planet);
        c.channels.keySet().removeIf(n -> n.startsWith("Game"));
        c.send(WORLD, "EMG");
        c.await("", "PWR");
        c.await("", "EMG" + TYPES[planets(c).get(planet)]);
        String[] name = new String[1];
        TestClient.waitFor(() -> (name[0] = c.channels.keySet().stream()
                .filter(n -> n.startsWith("Game")).findFirst().orElse(null)) != null);
        return name[0];
    }

    static void play(TestClient c, String planet, String... msgs) throws Exception {
        String channel = enterGame(c, planet);
        for (String m : msgs) c.send(channel, m);
        c.await(null, "XMG");
    }

    /**
     * Plays the games one after another on a planet of the type and returns the population it
     * gained, read once it has gained at least atLeast or a few seconds after the last game; tries
     * another planet when a pirate attacks meanwhile.
     */
    static int gain(TestClient c, int type, int atLeast, String[]... games) throws Exception {
        for (int tries = 0; tries < 3; tries++) {
            String planet = planetOfType(c, type);
            int attacks = c.all(null, "PI" + planet + SEP).size(), before = -1;
            for (String[] g : games) {
                String channel = enterGame(c, planet);
                if (before < 0) before = population(c, planet);
                for (String m : g) c.send(channel, m);
                c.await(null, "XMG");
            }
            long end = System.currentTimeMillis() + 3000;
            int now;
            while ((now = population(c, planet)) < before + atLeast && System.currentTimeMillis() < end)
                Thread.sleep(100);
            if (c.all(null, "PI" + planet + SEP).size() == attacks) return now - before;
        }
        throw new AssertionError("pirates kept attacking");
    }

    /**
     * A planet of the type gains ten times the result of the games; the planet grows by less than
     * 30 every 5 s besides.
     */
    static void assertGain(TestClient c, int type, int result, String[]... games) throws Exception {
        int gained = gain(c, type, result * 10, games);
        assertTrue("gained " + gained, gained >= result * 10 && gained < result * 10 + 30 * games.length);
    }

    /** The packet that lists an inventory tag at login. */
    static String inventoryGroup(String tag) {
        return PandaCommander.ComposeFunctionPacketWithArgs("inventory", "InventoryAddGroup", (short) 1,
                new short[] {PandaCommander.VAR_STRING}, new String[] {tag});
    }

    /** The packet that lists an inventory item at login. */
    static String inventoryItem(String tag, String item, int n) {
        return PandaCommander.ComposeFunctionPacketWithArgs("inventory", "InventoryAddItem", (short) 3,
                new short[] {1, 1, 2}, new String[] {tag, item, Integer.toString(n)});
    }

    /**
     * A planet of the type that no pirate attacks, with room to grow; drives pirates off one, or
     * grows planets until one of the type is spawned, when there is none.
     */
    static String planetOfType(TestClient c, int type) throws Exception {
        for (int round = 0; round < 150; round++) {
            String defend = null;
            for (Map.Entry<String, Integer> p : planets(c).entrySet()) {
                if (p.getValue() != type) continue;
                if (attacked(c, p.getKey())) defend = p.getKey();
                else if (population(c, p.getKey()) < 700) return p.getKey();
            }
            grow(c, defend);
        }
        fail("no planet of type " + type);
        return null;
    }

    /** Plays a best game on the planet to defend, if any, else on a planet that can still grow to a spawn. */
    static void grow(TestClient c, String defend) throws Exception {
        String planet = defend;
        for (String p : planets(c).keySet())
            if (planet == null && !attacked(c, p) && population(c, p) < 1000) planet = p;
        if (planet != null) play(c, planet, BEST[planets(c).get(planet)]);
        else Thread.sleep(1000);
    }
}
