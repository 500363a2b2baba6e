/*
 * Kernel tests that pin the minigame scoring and inventory rules the jobs rest on. Scores are
 * checked through assertGain, which expects a population gain of ten times the game result.
 * Inventory rules are checked by logging out and reading the items listed at the next login.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, as players meet them on the real kernel. */
public class RulesTest extends KernelTest {

    @Test
    public void footRaceGivesFifteenForFifteenAndTwentyForAnythingElse() throws Exception {
        TestClient c = player("qin");
        assertGain(c, 0, 15, new String[] {"ER15"});
        // A score of exactly 15 gives 15; any other score, such as 7, gives 20, so a gain of 200
        // to 229.
        assertGain(c, 0, 20, new String[] {"ER7"});
    }

    @Test
    public void starCollectorCountsDownFromTheTopBound() throws Exception {
        TestClient c = player("ray");
        assertGain(c, 1, 15, new String[] {"ER200"});
        assertGain(c, 1, 10, new String[] {"ER100"});
        // With two games, 60 growth is allowed besides, so the gain must be 200 to 259.
        assertGain(c, 1, 20, new String[] {"ER99"}, new String[] {"ER300"});
    }

    @Test
    public void whacAMoleGivesFifteenOrTwentyAsSentAndNothingElse() throws Exception {
        TestClient c = player("sam");
        assertGain(c, 3, 15, new String[] {"ER15"});
        assertGain(c, 3, 20, new String[] {"ER20"});
        // By the test name, ER7 adds nothing, so the two games together must gain 200 to 259.
        assertGain(c, 3, 20, new String[] {"ER7"}, new String[] {"ER20"});
    }

    @Test
    public void pocketfulStarGivesTheGiftOfTheHighestLevelReachedAndEveryGiftCounts() throws Exception {
        TestClient c = player("sue");
        assertGain(c, 2, 15, new String[] {"SCR55", "ER"});
        assertGain(c, 2, 15, new String[] {"SCR55", "ER"});
        // Two games reaching levels 70 and 80 are scored on the highest level reached.
        assertGain(c, 2, 20, new String[] {"SCR70", "ER"}, new String[] {"SCR80", "ER"});
        c.await("", "ANIAll;Squirrel Doll;1;Award from PocketfulStar minigame");
        c.await("", "ANIAll;Penguin Doll;1;Award from PocketfulStar minigame");
        int gifts = c.all("", "ANIAll;Sparrow Doll;1;Award from PocketfulStar minigame").size();
        // The Sparrow Doll has been awarded at least twice, and the next login must list that
        // many.
        assertTrue(gifts >= 2);
        c.logout();
        player("sue").await("", inventoryItem("All", "Sparrow Doll", gifts));
    }

    @Test
    public void itemsMoveBetweenTagsFallBackToAllAndAreUsedDownToNone() throws Exception {
        TestClient c = player("tom");
        c.send("ANGBox");
        c.send("ANIBag;Pen;1");
        c.send("ANIBag;Ink;2");
        c.send("MVIBox;Pen@Ink");
        // After these moves the next login must find one Pen and one Ink under Box and no Pen
        // under Bag.
        c.send("GET3Box@Pen;");
        c.send("USEBox;Ink");
        c.await("", "USEBox;Ink");
        c.logout();

        c = player("tom");
        c.await("", inventoryItem("Box", "Pen", 1));
        c.await("", inventoryItem("Box", "Ink", 1));
        assertNull(c.find("", inventoryItem("Bag", "Pen", 1)));
        // Deleting Box leaves its items under All; two uses of Pen bring it to 0, still listed,
        // while the Box group is gone.
        c.send("DLGBox");
        c.send("USEAll;Pen");
        c.send("USEAll;Pen");
        c.await("", "USEAll;Pen");
        c.await("", "USEAll;Pen");
        c.logout();

        c = player("tom");
        c.await("", inventoryItem("All", "Pen", 0));
        c.await("", inventoryItem("All", "Ink", 1));
        assertNull(c.find("", inventoryGroup("Box")));
    }
}
