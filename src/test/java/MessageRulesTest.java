/*
 * Unit tests of PandaCommander packet layouts, PandaListener dispatch and LoginValidation, run
 * without a kernel. Each packet is a string whose first char is the packet kind, and each string
 * inside is preceded by its length in one char, so the expected values are written with octal
 * escapes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The packet layouts and the login rule, which need no kernel. */
public class MessageRulesTest {

    @Test
    public void functionPacketsAreLaidOutAsTheCommanderSays() {
        PandaCommander c = new PandaCommander();
        c.StartFunctionPacket("ship", "move");
        c.PrepareArg(PandaCommander.VAR_INT, "12");
        c.PrepareArg(PandaCommander.VAR_FLOAT, "1.5");
        // Kind 1, then 4 and "ship", 4 and "move", a count of 2, then for each argument its type
        // char and length-prefixed text: type 2 with "12" and type 3 with "1.5".
        String packet = "\001\004ship\004move\002\002\00212\003\0031.5";
        assertEquals(packet, c.EndFunctionPacket());
        assertEquals(packet, PandaCommander.ComposeFunctionPacketWithArgs("ship", "move", (short) 2,
                new short[] {PandaCommander.VAR_INT, PandaCommander.VAR_FLOAT}, new String[] {"12", "1.5"}));
        // A function without arguments ends with a zero count.
        assertEquals("\001\004ship\004stop\000", PandaCommander.ComposeFunctionPacketWithoutArgs("ship", "stop"));
    }

    @Test
    public void storeLoadAndDeletePacketsAndTheirRefusals() {
        PandaCommander c = new PandaCommander();
        c.StartStorePacket("ship", "pos", "p");
        c.PrepareArg(PandaCommander.VAR_STRING, "x");
        assertNull(c.EndFunctionPacket());
        // Kind 4, then the store name "p" with length 1, "ship" with 4, "pos" with 3, a count of
        // 1, type 1 and "x" with length 1.
        assertEquals("\004\001p\004ship\003pos\001\001\001x", c.EndStorePacket("p"));
        c.StartFunctionPacket("ship", "pos");
        assertNull(c.EndStorePacket("p"));
        assertEquals("\004\001p\004ship\003pos\000", PandaCommander.ComposeStorePacketWithoutArgs("ship", "pos", "p"));
        assertEquals("\004\001p\004ship\003pos\001\001\001x", PandaCommander.ComposeStorePacketWithArgs("ship", "pos",
                (short) 1, new short[] {PandaCommander.VAR_STRING}, new String[] {"x"}, "p"));

        // Kind 2 is followed by the load type char, then the name and the path; \013 is the
        // 11-char length of models/tree.
        assertEquals("\002\006\004tree\013models/tree",
                PandaCommander.ComposeLoadPacket("tree", "models/tree", PandaCommander.LOAD_MODEL));
        // Animations are refused here and go through ComposeAnimLoadPacket instead, which puts the
        // animation name last.
        assertNull(PandaCommander.ComposeLoadPacket("hero", "h.egg", PandaCommander.LOAD_ANIMATION));
        assertEquals("\002\002\004hero\005h.egg\004walk", PandaCommander.ComposeAnimLoadPacket("hero", "h.egg", "walk"));
        // The delete flag becomes a 1 or 0 char after kind 3.
        assertEquals("\003\001\004tree", PandaCommander.ComposeDeletePacket("tree", true));
        assertEquals("\003\000\004tree", PandaCommander.ComposeDeletePacket("tree", false));
    }

    public static class Target {
        String called;

        public void say(String s, int n, float f) {
            called = s + n + f;
        }

        public void ping() {
            called = "ping";
        }
    }

    @Test
    public void aFunctionPacketCallsTheMethodWithItsTypedArguments() {
        Target t = new Target();
        String say = PandaCommander.ComposeFunctionPacketWithArgs("t", "say", (short) 3,
                new short[] {PandaCommander.VAR_STRING, PandaCommander.VAR_INT, PandaCommander.VAR_FLOAT},
                new String[] {"a", "7", "2.5"});
        // Each argument is converted by its type char, so "7" becomes an Integer and "2.5" a
        // Float, matching say's parameters.
        assertTrue(new PandaListener().ParseMessage(t, Target.class, say));
        assertEquals("a72.5", t.called);
    }

    @Test
    public void anythingButAFunctionPacketForAMethodIsLeftAlone() {
        Target t = new Target();
        PandaListener l = new PandaListener();
        String ping = PandaCommander.ComposeFunctionPacketWithoutArgs("t", "ping");
        // These fail in turn on the kind char, the empty message, an unknown method, a wrong
        // parameter count, a truncated count char and "seven" as an int; none reaches invoke, so
        // called stays null.
        assertFalse(l.ParseMessage(t, Target.class, "XYZ"));
        assertFalse(l.ParseMessage(t, Target.class, ""));
        assertFalse(l.ParseMessage(t, Target.class, PandaCommander.ComposeFunctionPacketWithoutArgs("t", "nope")));
        assertFalse(l.ParseMessage(t, Target.class, PandaCommander.ComposeFunctionPacketWithArgs("t", "ping", (short) 1,
                new short[] {PandaCommander.VAR_STRING}, new String[] {"x"})));
        assertFalse(l.ParseMessage(t, Target.class, ping.substring(0, ping.length() - 1)));
        assertFalse(l.ParseMessage(t, Target.class, PandaCommander.ComposeFunctionPacketWithArgs("t", "say", (short) 3,
                new short[] {1, 2, 3}, new String[] {"a", "seven", "2.5"})));
        assertNull(t.called);
    }

    @Test
    public void onlyLogWithANameLogsInAndLoggingOutKeepsTheName() {
        LoginValidation v = new LoginValidation();
        // Any first message that does not start with LOG asks for a disconnect without logging in.
        v.parseMessage("XYZbob");
        assertTrue(v.needsDisconnected());
        assertFalse(v.isLoggedIn());

        v = new LoginValidation();
        v.parseMessage("LOGbob");
        assertTrue(v.isLoggedIn());
        assertFalse(v.needsDisconnected());
        // logout clears both flags but keeps the name.
        v.logout();
        assertFalse(v.isLoggedIn());
        assertEquals("bob", v.getName());
    }
}
