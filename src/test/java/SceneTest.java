/*
 * JUnit tests that build a scene through Harness, place components, load their settings from
 * written data, then send AWT mouse events and run frames. They check scene pixels and the
 * messages a connected probe records. The first test covers a text button's drawing,
 * hold-to-repeat, disabling, re-enabling and a label change. The others cover an image button's
 * per-state images and the order in which stacked layers receive mouse events.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import org.junit.Test;

public class SceneTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own applet.
     */
    private final WFApplet applet = Harness.applet(Map.of(), null);

    /**
     * Builds a synthetic AWT Event with the given id and coordinates and passes it to e. The frame
     * run afterwards lets the following assertions read the updated pixels.
     */
    private static void mouse(ng e, int id, int x, int y) {
        e.he(new Event(null, 0, id, x, y, 0, 0));
        Harness.frame(e, 0);
    }

    /**
     * Reads the scene's first buffer in row-major order, so (13,13) in a 100-wide scene is index
     * 1313. The mask drops the top byte so results compare as plain 0xRRGGBB.
     */
    private static int pixel(bob1 scene, int x, int y) {
        return scene.fp[0][y * scene.gr.width + x] & 0xffffff;
    }

    /**
     * Fills a w-by-h image with one ARGB colour, setting pixel i at (i % w, i / w), and returns it
     * PNG-encoded.
     */
    private static byte[] png(int w, int h, int argb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < w * h; i++) {
            image.setRGB(i % w, i / w, argb);
        }
        return Harness.png(image);
    }

    @Test
    public void textButtonDrawsFiresRepeatsAndObeysItsInputs() throws Exception {
        bob1 scene = Harness.scene(100, 50, 0x0000ff);
        bob54 button = Harness.place(new bob54(), scene, 10, 10, 60, 20);
        button.rd(Harness.data(d -> {
            d.writeInt(100);
            d.writeBoolean(true);
            d.writeUTF("OK");
        }));
        // Messages from the button's port 1 are recorded in probe.got, so counting its entries
        // counts the button's firings.
        Harness.Probe probe = new Harness.Probe();
        Harness.connect(button, 1, probe, 1);
        ng e = Harness.engine(applet, scene, new Vector(), button, probe);
        Harness.frame(e, 0);
        assertEquals(0x0000ff, pixel(scene, 5, 5));
        assertEquals(0xcccccc, pixel(scene, 13, 13));  // raised face

        mouse(e, Event.MOUSE_DOWN, 20, 15);
        assertEquals(0x999999, pixel(scene, 13, 13));  // pressed face
        // Holding the press for 350 ms before the next frame must yield at least two messages.
        Thread.sleep(350);
        Harness.frame(e, 0);  // held: repeats
        int repeats = probe.got.size();
        assertTrue(repeats >= 2);
        mouse(e, Event.MOUSE_UP, 20, 15);
        assertTrue(probe.got.size() > repeats);
        assertEquals(0xcccccc, pixel(scene, 13, 13));
        Thread.sleep(100);  // the repeat thread ends
        Harness.frame(e, 0);
        // Redrawing a dirty band must reproduce exactly the pixels from before, so a partial
        // repaint matches the full one.
        int[] whole = scene.fp[0].clone();
        scene.addDirt(new Rectangle(0, 15, 100, 3));  // redraws a band through the button
        Harness.frame(e, 0);
        assertArrayEquals(whole, scene.fp[0]);

        int clicks = probe.got.size();
        button.handleEvCaller(null, 5);  // disabled
        mouse(e, Event.MOUSE_DOWN, 20, 15);
        mouse(e, Event.MOUSE_UP, 20, 15);
        assertEquals(clicks, probe.got.size());
        button.handleEvCaller(null, 4);  // enabled
        mouse(e, Event.MOUSE_DOWN, 20, 15);
        mouse(e, Event.MOUSE_UP, 20, 15);
        assertTrue(probe.got.size() > clicks);

        int[] before = scene.fp[0].clone();
        bob12 text = new bob12();
        text.value = "Another text";
        button.handleEvCaller(text, 3);
        Harness.frame(e, 0);
        // Arrays.toString is used because assertNotEquals on two distinct int arrays compares
        // references and would pass regardless.
        assertNotEquals(Arrays.toString(before), Arrays.toString(scene.fp[0]));
    }

    @Test
    public void imageButtonShowsItsStateImagesWithOverlay() throws Exception {
        Vector archives = new Vector();
        archives.addElement(Harness.zip(false, "n.png", png(20, 10, 0xffff0000),
                "o.png", png(2, 2, 0x80ffffff), "p.png", png(20, 10, 0xff0000ff),
                "h.png", png(20, 10, 0xff00ff00)));
        bob1 scene = Harness.scene(100, 50, 0);
        bob54 button = Harness.place(new bob54(), scene, 10, 10, 20, 10);
        button.rd(Harness.data(d -> {
            d.writeInt(0);
            d.writeBoolean(false);
            // Eight names are written, with empty strings for slots that have no image.
            for (String name : new String[] { "n.png", "o.png", "p.png", "", "h.png", "", "", "" }) {
                d.writeUTF(name);
            }
        }));
        ng e = Harness.engine(applet, scene, archives, button);
        Harness.frame(e, 0);
        assertEquals(0xff0000, pixel(scene, 10, 10));
        assertEquals(0xfc7e7f, pixel(scene, 19, 14));  // half-transparent white overlay
        // Hovering switches to the green h.png, and pressing switches to the blue p.png.
        mouse(e, Event.MOUSE_MOVE, 12, 12);
        assertEquals(0x00ff00, pixel(scene, 10, 10));
        mouse(e, Event.MOUSE_DOWN, 12, 12);
        assertEquals(0x0000ff, pixel(scene, 10, 10));
    }

    @Test
    public void topmostLayerThatTakesTheMouseGetsItsEvents() throws Exception {
        bob1 scene = Harness.scene(100, 50, 0);
        bob under = Harness.place(new bob(), scene, 0, 0, 50, 50);
        bob through = Harness.place(new bob(), scene, 0, 0, 50, 50);
        bob top = Harness.place(new bob(), scene, 40, 40, 20, 10);
        Harness.Probe probe = new Harness.Probe();
        Harness.connect(under, 29101, probe, 1);
        Harness.connect(under, 29104, probe, 4);
        Harness.connect(under, 29105, probe, 5);
        Harness.connect(through, 29101, probe, 2);
        Harness.connect(top, 29101, probe, 3);
        under.dc = false;  // as loadGame sets it for connections from mouse ports
        top.dc = false;
        // The press at (10,10) reaches under's 29104 and 29101 connections, giving "4" then "1".
        // Through, with dc left unchanged, records nothing. The press at (45,45) lands on top,
        // with under's 29105 firing "5" before top's "3". The exit event adds nothing, and
        // scene.cd ends null.
        ng e = Harness.engine(applet, scene, new Vector(), under, through, top, probe);
        mouse(e, Event.MOUSE_DOWN, 10, 10);
        mouse(e, Event.MOUSE_DOWN, 45, 45);
        mouse(e, Event.MOUSE_EXIT, 45, 45);
        assertEquals(Arrays.asList("4", "1", "5", "3"), probe.got);
        assertEquals(null, scene.cd);
    }
}
