/*
 * Runs the player as an applet. The first start() spawns one loader thread, which reads each
 * comma-separated archive from the code base into a byte array, reports progress, and then hands
 * the list, the applet size and the applet itself as platform to the engine. Later start and stop
 * calls only unpause and pause the engine, and destroy stops it. The engine draws through setScene
 * and updateScene, which wrap its pixel array in an animated image source, and it receives every
 * AWT event through handleEvent.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

// The player applet: loads the archives named by its "archives" parameter,
// starts the engine on them and shows its scene.
public class WFApplet extends Applet implements WFPlayer, Runnable {

    final NGInterface engine = new ng();
    private Thread loader;
    private int progress;
    private MemoryImageSource source;
    private Image scene;

    public void start() {
        // Only the first start loads; a restart after stop unpauses the engine instead of loading
        // again.
        if (loader == null) {
            loader = new Thread(this);
            loader.start();
        } else {
            engine.setPaused(false);
        }
    }

    public void stop() {
        engine.setPaused(true);
    }

    public void destroy() {
        engine.stop();
    }

    // Reads the archives (progress 0-75), then starts the engine.
    public void run() {
        Vector archives = new Vector();
        String list = getParameter("archives");
        StringTokenizer names = new StringTokenizer(list == null ? "" : list, ",");
        int count = names.countTokens();
        // A failed read ends the loop, and the engine still starts with the archives read so far.
        try {
            while (names.hasMoreTokens()) {
                InputStream in = new URL(getCodeBase(), names.nextToken().trim()).openStream();
                archives.addElement(in.readAllBytes());
                in.close();
                // Reading takes up to 75 percent of the bar: with 3 archives it shows 25, 50, then
                // 75.
                setP(75 * archives.size() / count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        engine.start(archives, getSize().width, getSize().height, getCodeBase(), this, true);
    }

    public Component getCmp() {
        return this;
    }

    public void showDocument(URL url, String target) {
        getAppletContext().showDocument(url, target);
    }

    public void setP(int percent) {
        progress = percent;
        repaint();
    }

    public void setScene(int[][] fp, int w, int h) {
        source = new MemoryImageSource(w, h, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), fp[0], 0, w);
        // Without the animated flag, newPixels in updateScene would not reach the image.
        source.setAnimated(true);
        scene = createImage(source);
        repaint();
    }

    public void updateScene(Vector dirtyRects) {
        for (int i = 0; i < dirtyRects.size(); i++) {
            Rectangle r = (Rectangle) dirtyRects.elementAt(i);
            source.newPixels(r.x, r.y, r.width, r.height);
        }
        dirtyRects.removeAllElements();
    }

    public boolean handleEvent(Event e) {
        engine.he(e);
        return true;
    }

    /**
     * Draws straight over the old picture instead of first clearing it, as the default update
     * does.
     */
    public void update(Graphics g) {
        paint(g);
    }

    // The scene, or a progress bar until there is one.
    public void paint(Graphics g) {
        if (scene != null) {
            g.drawImage(scene, 0, 0, this);
            return;
        }
        int w = getSize().width, h = getSize().height;
        g.setColor(Color.white);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.black);
        g.drawRect(w / 4, h / 2 - 5, w / 2, 10);
        // Example: with width 100 and progress 50, w / 2 is 50, times 50 over 100 gives 25 pixels
        // of the 50-wide bar.
        g.fillRect(w / 4, h / 2 - 5, w / 2 * progress / 100, 10);
    }
}
