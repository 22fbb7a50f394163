import java.awt.Component;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Rectangle;
import java.io.DataInputStream;

// Base of every presentation object: ng.loadGame fills the fields, init()
// hands the object its engine and component, and the hooks below are what
// the subclasses override.
public class bob
{
  public int id;
  public int nr;
  public short type;
  public String name;
  public ng engine;
  public WFPlayer platform;
  // x, y, width and height in the target scene
  public double[] tr;
  public float opacity = 1;
  public boolean ac;
  public boolean syncFlag;
  public bob1 target;
  public bob1 virtualTarget;
  public short anchor;
  public Cursor cursor;
  public bob[] children;
  // connection j: output port wSP[j] goes to wDW[j] as input type wDP[j]
  public short[] wSP;
  public short[] wDP;
  public bob[] wDW;
  // false when the object takes the mouse
  public boolean dc = true;
  public Rectangle tsr;

  // the engine and the component to make images with, set by init()
  protected ng m;
  protected Component a;

  // nesting of events delivered at once; ng resets it before each system event
  public static int eventDepth;
  private static final int maxEventDepth = 64;

  protected boolean alwaysDirty = true;
  boolean dirty = true;

  public void init() {
    m = engine;
    a = platform.getCmp();
    i();
  }

  public void i() {
  }

  public void rd(DataInputStream dis) {
  }

  public void handleSysEv(Event ev) {
  }

  public void handleEv(bob from, int type) {
  }

  // Fires the port of a mouse event (id + 28600).
  public void mouseEvent(Event ev) {
    createEv(this, ev.id + 28600);
  }

  public void ap() {
  }

  public void get(String value) {
  }

  public void handleEvCaller(bob from, int type) {
    eventDepth++;
    try {
      handleEv(from, type);
    } finally {
      eventDepth--;
    }
  }

  // Fires every connection of the port: at once while the engine allows it,
  // else on the next frame.
  public void createEv(bob from, int port) {
    for (int j = 0; j < wSP.length; j++) {
      if (wSP[j] != port)
        continue;
      if (m.eventsAllowed && eventDepth < maxEventDepth)
        wDW[j].handleEvCaller(from, wDP[j]);
      else
        m.eventQueue.addElement(new Event(wDW[j], wDP[j], from));
    }
  }

  public void createNumberEv(double value, int port) {
    bob10 number = new bob10();
    number.value = value;
    createEv(number, port);
  }

  public void enableSysEv(int kind) {
    if (!m.eventListeners[kind].contains(this))
      m.eventListeners[kind].addElement(this);
  }

  // Leaves a null in the slot: the engine may be walking the list.
  public void disableSysEv(int kind) {
    int i = m.eventListeners[kind].indexOf(this);
    if (i >= 0)
      m.eventListeners[kind].setElementAt(null, i);
  }

  public void makeDirty() {
    dirty = true;
  }

  public boolean isDirty() {
    return alwaysDirty || dirty;
  }

  public Rectangle tr() {
    return new Rectangle((int) tr[0], (int) tr[1], (int) tr[2], (int) tr[3]);
  }

  // {{width, height}, pixels, alpha} of a PNG resource; bob54 passes true,
  // which nothing reads.
  public int[][] gid(String name, boolean flag) {
    return new PngImg().gid(m.rm.get(name).is());
  }

  // Copies the src part of pixels (rows of width w) to the object's place.
  public void applyFast(int[] pixels, int w, Rectangle src, int[] alpha,
                        int aw, Rectangle asrc) {
    Rectangle t = tr();
    Rectangle d = area(t, src);
    int sw = target.gr.width;
    for (int y = d.y; y < d.y + d.height; y++)
      System.arraycopy(pixels, (y - t.y + src.y) * w + src.x + d.x - t.x,
                       target.fp[0], y * sw + d.x, d.width);
  }

  // Blends the src part of pixels over the scene with the alpha values
  // (0-255, rows of width aw, part asrc) and the opacity; the last argument,
  // false from bob54, is read by nothing.
  public void apply(int[] pixels, int w, Rectangle src, int[] alpha, int aw,
                    Rectangle asrc, boolean flag) {
    Rectangle t = tr();
    Rectangle d = area(t, src);
    int sw = target.gr.width;
    int[] fp = target.fp[0];
    for (int y = d.y; y < d.y + d.height; y++) {
      for (int x = d.x; x < d.x + d.width; x++) {
        int dx = x - t.x, dy = y - t.y;
        int c = pixels[(dy + src.y) * w + dx + src.x];
        int al = (int) ((alpha == null ? 255 : alpha[(dy + asrc.y) * aw + dx + asrc.x] & 255) * opacity);
        int b = fp[y * sw + x];
        int out = 0xff000000;
        for (int s = 0; s < 24; s += 8)
          out |= ((c >> s & 255) * al + (b >> s & 255) * (255 - al)) / 255 << s;
        fp[y * sw + x] = out;
      }
    }
  }

  // The scene area that src covers at the object's place t, clipped to the
  // scene and to the area being redrawn.
  private Rectangle area(Rectangle t, Rectangle src) {
    Rectangle r = new Rectangle(t.x, t.y, src.width, src.height)
      .intersection(target.gr);
    return target.clip == null ? r : r.intersection(target.clip);
  }

  public int getMemUsed() {
    return 0;
  }

  public String getMemInfo() {
    return null;
  }

  public String toString() {
    return name;
  }
}
