import java.awt.Event;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Vector;

// A scene: layers of objects drawn into its own pixels fp[0].
public class bob1 extends bob
{
  public Rectangle gr;
  public int bc;
  public int[][] fp;
  // what render() has drawn; the platform shows them and empties the list
  public Vector dirtyRects = new Vector();
  public boolean needsUpdate;
  // the object under the mouse
  public bob cd;
  // layer 0 is drawn last, on top, and takes the mouse first
  private Vector layers = new Vector();
  private Vector dirt = new Vector();
  // the area being redrawn, read by bob's drawing
  Rectangle clip;

  public void putLay(bob o, int pos) {
    layers.insertElementAt(o, pos);
  }

  public void cp() {
    if (fp == null)
      fp = new int[][] { new int[gr.width * gr.height] };
  }

  public void addDirt(Rectangle r) {
    dirt.addElement(r.intersection(gr));
    needsUpdate = true;
  }

  public void render() {
    for (int i = 0; i < layers.size(); i++) {
      bob o = (bob) layers.elementAt(i);
      if (o.isDirty()) {
        o.dirty = false;
        addDirt(o.tr());
      }
    }
    for (int k = 0; k < dirt.size(); k++) {
      clip = (Rectangle) dirt.elementAt(k);
      if (clip.isEmpty())
        continue;
      for (int y = clip.y; y < clip.y + clip.height; y++)
        Arrays.fill(fp[0], y * gr.width + clip.x, y * gr.width + clip.x + clip.width, bc);
      for (int i = layers.size() - 1; i >= 0; i--) {
        bob o = (bob) layers.elementAt(i);
        if (o.tr().intersects(clip))
          o.ap();
      }
      dirtyRects.addElement(clip);
    }
    clip = null;
    dirt.removeAllElements();
    needsUpdate = false;
  }

  // Renders a scene that is not on screen.
  public void update() {
    render();
    dirtyRects.removeAllElements();
  }

  public void begin() {
    cp();
    addDirt(gr);
  }

  // Mouse events 501-506: the topmost layer under the mouse that takes it
  // becomes cd and gets the event.
  public void dm(Event e) {
    bob over = null;
    for (int i = 0; i < layers.size() && over == null && e.id != Event.MOUSE_EXIT; i++) {
      bob o = (bob) layers.elementAt(i);
      if (!o.dc && o.tr().contains(e.x, e.y))
        over = o;
    }
    if (over != cd) {
      if (cd != null)
        cd.mouseEvent(new Event(cd, Event.MOUSE_EXIT, null));
      cd = over;
      if (cd != null)
        cd.mouseEvent(new Event(cd, Event.MOUSE_ENTER, null));
    }
    if (cd != null && e.id != Event.MOUSE_ENTER && e.id != Event.MOUSE_EXIT)
      cd.mouseEvent(e);
  }
}
