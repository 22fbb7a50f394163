/*
 * Drives bob50 and bob1001 through a harness-built engine. Inputs arrive through handleEvCaller, a
 * system event of id 1 starts the presentation, and each Harness.frame runs one engine frame at a
 * given time. A Probe wired to the output ports records what the objects send, and each test
 * compares that record, or the engine's event queue, with a fixed list.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Event;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import org.junit.Test;

public class ObjectsTest {

    private final WFApplet applet = Harness.applet(Map.of(), null);

    private static bob10 number(double value) {
        bob10 n = new bob10();
        n.value = value;
        return n;
    }

    // An animator wired to a probe: values on port 1, steps on 2, the end on 3.
    private Harness.Probe probe(bob50 anim, boolean stepping, double from, double to, int mode)
            throws Exception {
        // Builds the stream handed to rd: the stepping flag, 1000, the from and to values, an int,
        // two flags and the mode as a short.
        anim.rd(Harness.data(d -> {
            d.writeBoolean(stepping);
            d.writeDouble(1000);
            d.writeDouble(from);
            d.writeDouble(to);
            d.writeInt(1);
            d.writeBoolean(false);
            d.writeBoolean(false);
            d.writeShort(mode);
        }));
        Harness.Probe probe = new Harness.Probe();
        for (int port = 1; port <= 3; port++) {
            // Port n goes to the probe's input type n, so the number at the front of each recorded
            // entry names the port it came from.
            Harness.connect(anim, port, probe, port);
        }
        return probe;
    }

    @Test
    public void animatorPlaysOnceOnStartWithStepsAndEnds() throws Exception {
        bob50 anim = new bob50();
        Harness.Probe probe = probe(anim, true, 0, 10, 1);
        ng e = Harness.engine(applet, Harness.scene(10, 10, 0), new Vector(), anim, probe);
        e.he(new Event(null, 1, null));
        Harness.frame(e, 1000);
        Harness.frame(e, 1500);
        Harness.frame(e, 2500);
        Harness.frame(e, 3000);
        // In this list the steps 0 to 4 come right after the value 5, and 5 to 9 right after 10;
        // port 3 sends once, with no number.
        assertEquals(Arrays.asList("1=0.0", "1=0.0", "1=5.0", "2=0.0", "2=1.0", "2=2.0", "2=3.0",
                "2=4.0", "1=10.0", "2=5.0", "2=6.0", "2=7.0", "2=8.0", "2=9.0", "3"), probe.got);
    }

    @Test
    public void animatorLoopsPausesFlipsAndStops() throws Exception {
        bob50 anim = new bob50();
        Harness.Probe probe = probe(anim, false, 0, 100, 2);
        ng e = Harness.engine(applet, Harness.scene(10, 10, 0), new Vector(), anim, probe);
        // Inputs 4, 5 and 6 carry their numbers in bob10 objects, as createNumberEv sends them.
        anim.handleEvCaller(number(10), 4);
        anim.handleEvCaller(number(20), 5);
        anim.handleEvCaller(number(2), 6);
        e.he(new Event(null, 1, null));
        Harness.frame(e, 1000);  // loops from 10 to 20 in 2 s
        Harness.frame(e, 2000);
        Harness.frame(e, 3500);  // past the end: 20, then again from the start
        anim.handleEvCaller(null, 7);
        Harness.frame(e, 4500);  // paused
        // Moves the engine time to 4500 without running a frame, so input 1 arrives at that time.
        e.ft = 4500;
        anim.handleEvCaller(null, 1);
        Harness.frame(e, 4700);
        anim.handleEvCaller(null, 8);
        Harness.frame(e, 4900);  // flipped: going back
        anim.handleEvCaller(null, 3);
        Harness.frame(e, 5500);
        assertEquals(Arrays.asList("1=10.0", "1=10.0", "1=15.0", "1=20.0", "1=12.5", "1=13.5",
                "1=12.5"), probe.got);
    }

    @Test
    public void triggerFiresOnStartWhenActiveAndOnAnyInputNextFrame() throws Exception {
        bob1001 active = new bob1001();
        bob1001 idle = new bob1001();
        active.rd(Harness.data(d -> d.writeBoolean(true)));
        idle.rd(Harness.data(d -> d.writeBoolean(false)));
        Harness.Probe probe = new Harness.Probe();
        Harness.connect(active, 1, probe, 1);
        Harness.connect(idle, 1, probe, 2);
        ng e = Harness.engine(applet, Harness.scene(10, 10, 0), new Vector(), active, idle, probe);
        e.he(new Event(null, 1, null));
        Harness.frame(e, 0);
        assertEquals(Arrays.asList("1"), probe.got);
        // Because events are not allowed here, createEv puts the idle trigger's output on the
        // engine's event queue instead of calling the probe.
        idle.handleEvCaller(null, 7);  // outside a frame: queued
        assertEquals(1, probe.got.size());
        Harness.frame(e, 10);
        // Type 2 is the idle trigger's connection; the active trigger does not fire again.
        assertEquals(Arrays.asList("1", "2"), probe.got);
    }

    @Test
    public void endlessChainIsCutToTheNextFrame() throws Exception {
        bob1001 ping = new bob1001();
        bob1001 pong = new bob1001();
        ping.rd(Harness.data(d -> d.writeBoolean(true)));
        Harness.connect(ping, 1, pong, 1);
        Harness.connect(pong, 1, ping, 1);
        // Each delivery runs inside the previous one through handleEvCaller and raises eventDepth.
        // Once the depth reaches 64, createEv queues instead, which leaves exactly one event for
        // the next frame.
        ng e = Harness.engine(applet, Harness.scene(10, 10, 0), new Vector(), ping, pong);
        e.he(new Event(null, 1, null));
        Harness.frame(e, 0);
        assertEquals(1, e.eventQueue.size());
    }
}
