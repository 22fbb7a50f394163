import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Wires the player the way its host and ng.loadGame do; loadGame itself
// cannot make the objects, as the prefix of their class names is hidden.
class Harness {

    interface Data {
        void write(DataOutputStream out) throws IOException;
    }

    // Records each input: its type, and the number when a bob10 carries one.
    static class Probe extends bob {
        final List<String> got = new ArrayList<>();

        public void handleEv(bob from, int type) {
            got.add(type + (from instanceof bob10 ? "=" + ((bob10) from).value : ""));
        }
    }

    // The player applet in a frame, as a host shows it.
    static WFApplet applet(Map<String, String> params, URL codeBase) {
        WFApplet applet = new WFApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return codeBase; }
            public URL getCodeBase() { return codeBase; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        applet.setSize(100, 50);
        Frame frame = new Frame();
        frame.add(applet);
        frame.pack();
        return applet;
    }

    // An engine as loadGame leaves it: one top-level scene, made active and
    // begun, and the given objects initialised (the tests call rd before).
    static ng engine(WFApplet applet, bob1 scene, Vector archives, bob... objects) throws Exception {
        ng e = new ng();
        for (int i = 0; i < e.eventListeners.length; i++) {
            e.eventListeners[i] = new Vector();
        }
        e.start(archives, scene.gr.width, scene.gr.height, null, applet, false);
        e.rm = new resm(e, archives);
        Field sc = ng.class.getDeclaredField("sc");
        sc.setAccessible(true);
        sc.set(e, new bob1[] { scene });
        List<bob> all = new ArrayList<>(Arrays.asList(objects));
        all.add(0, scene);
        for (bob o : all) {
            o.engine = e;
            o.platform = applet;
            if (o.wSP == null) {
                o.wSP = new short[0];
                o.wDP = new short[0];
                o.wDW = new bob[0];
            }
            if (o.tr != null) {
                o.tsr = o.target.gr;
            }
        }
        for (bob o : all) {
            o.init();
        }
        e.ag(scene);
        scene.begin();
        return e;
    }

    static bob1 scene(int w, int h, int bc) {
        bob1 s = new bob1();
        s.gr = new java.awt.Rectangle(0, 0, w, h);
        s.bc = bc;
        return s;
    }

    // Puts o on top of the scene's layers, as loadGame reads its layers and place.
    static <T extends bob> T place(T o, bob1 scene, int x, int y, int w, int h) {
        o.tr = new double[] { x, y, w, h };
        o.target = scene;
        scene.putLay(o, 0);
        return o;
    }

    // Adds a connection from the port to the receiver's input type.
    static void connect(bob from, int port, bob to, int type) {
        int n = from.wSP == null ? 0 : from.wSP.length;
        from.wSP = Arrays.copyOf(n == 0 ? new short[0] : from.wSP, n + 1);
        from.wDP = Arrays.copyOf(n == 0 ? new short[0] : from.wDP, n + 1);
        from.wDW = Arrays.copyOf(n == 0 ? new bob[0] : from.wDW, n + 1);
        from.wSP[n] = (short) port;
        from.wDW[n] = to;
        from.wDP[n] = (short) type;
    }

    static DataInputStream data(Data d) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        d.write(new DataOutputStream(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    static void frame(ng e, long ft) {
        e.ft = ft;
        e.updateFrame();
    }

    static byte[] png(java.awt.image.RenderedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // A zip archive of (name, bytes) pairs, XOR-masked as resm reads it.
    static byte[] zip(boolean masked, Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            z.putNextEntry(new ZipEntry((String) entries[i]));
            z.write((byte[]) entries[i + 1]);
        }
        z.close();
        byte[] b = bytes.toByteArray();
        for (int i = 0; masked && i < b.length; i++) {
            b[i] ^= 0xaa;
        }
        return b;
    }
}
