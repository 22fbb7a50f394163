/*
 * mouseEvent sets pressed and hovered, starts an autofire thread on press and sends event 1 on
 * release, while handleEv changes the text or the disabled flag. ap derives a state from these
 * flags, builds that state's pixel buffer once, and draws it. The autofire thread and handleSysEv
 * share pendingClicks under the object's lock: the thread counts clicks and system events turn
 * each one into event 1. isDirty also reports dirty when m.fn equals lastFrame, which press and
 * hover set one ahead.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;

// Push button drawn either as text or from per-state images, with autofire
// while it is held down.
public class bob54
  extends bob
    implements Runnable
{
  // Current state: 0 normal, 1 pressed, 2 hovered, 3 disabled.
  private int state = 0;
  private boolean textOnly, hovered, pressed, disabled;
  private String text;
  /**
   * Raised and pressed renderings of the text; cleared when the text changes so ap renders them
   * again.
   */
  private int[] textPixels, textPixelsAlt;
  // 4 names for 4 states. If no image - make "".
  private String[] stateImageNames = new String[4];
  /**
   * Optional overlay for each state, centred over that state's base image.
   */
  private String[] overlayNames = new String[4];
  private int width,height;
  
  // Colors
  private static final Color faceColor = new Color( 0xCCCCCC );
  private static final Color fillColor = new Color( 0x999999 );
  private static final Color borderColor = new Color( 0x666666 );
  
  // Buffers
  private int stateBuffers[][] = new int[4][];
  /**
   * Alpha for each state buffer, filled by blendInto alongside the colors.
   */
  private int stateAlphaBuffers[][] = new int[4][];
  
  // Autofire
  private int repeatDelay = 100;
  /**
   * Counted by the autofire thread and drained by handleSysEv, both under the object's lock.
   */
  private int pendingClicks;
  /**
   * Most recently started thread; older threads see they no longer match it and exit.
   */
  private Thread autofire;
  /**
   * Set on mouse down so the next text draw uses the pressed face even if the button was already
   * released.
   */
  private boolean needsRedraw = false;
  
  /**
   * -1 matches no frame until a press or hover sets it.
   */
  private int lastFrame = -1;
  
  /**
   * Width and height are read once here and size every buffer below.
   */
  public void i() {
    dc=false;
    width = tr().width;
    height = tr().height;
    super.alwaysDirty=false;
  }
  
  /**
   * Synchronized so the autofire thread cannot change the count mid-drain.
   */
  public synchronized void handleSysEv( Event ev ) {
    while(pendingClicks>0) {
      pendingClicks--;
      createEv( null, 1 );
    }
  }
  
  // Only dirty on the scheduled redraw frame or when the base class says so.
  public boolean isDirty() {
    if( m.fn != lastFrame && !super.isDirty() )
      return false;
    return true;
  }
  
  // What to do when mouse down, when bob is hovered, when bob is released and when it unhovers.
  public synchronized void mouseEvent( Event ev ) {
    // A disabled button still records the press but starts no autofire, and a repeatDelay of 0 or
    // less never starts one.
    if( ev.id == Event.MOUSE_DOWN )
    {
      pressed = true;
      if(!disabled) {
        if(repeatDelay>0) {
          autofire = new Thread(this);
          autofire.start();
        }
      }
      needsRedraw = true;
      lastFrame = m.fn+1;
      makeDirty();
    }
    else if( ev.id == Event.MOUSE_UP )
    {
      pressed = false;
      // The release sends one event 1 in addition to any autofire clicks.
      if(!disabled) createEv( null, 1 );
      makeDirty();
    }
    if( ev.id == Event.MOUSE_ENTER )
    {
      hovered = true;
      lastFrame = m.fn+1;
      makeDirty();
    }
    else if( ev.id == Event.MOUSE_EXIT )
    {
      hovered = false;
      makeDirty();
    }
  }
  
  private void updateState() {
    // Text buttons use only states 0 and 1. Image buttons check disabled, then pressed, then
    // hovered, skipping any state without an image, so a disabled button with no disabled image
    // shows state 0.
    if(textOnly)
    {
      if(pressed && !disabled)
        state = 1;
      else
        state = 0;
    }
    else if(disabled && !stateImageNames[3].equals(""))
      state = 3;
    else if(!disabled && pressed && !stateImageNames[1].equals(""))
      state = 1;
    else if(!disabled && hovered && !stateImageNames[2].equals(""))
       state = 2;
    else
       state = 0;
  }
  
  // Renders the text-only button face, raised or pressed, into a pixel array.
  private int[] renderText(boolean pressed) {
    Image image = a.createImage(width,height);
    Graphics g = image.getGraphics();
    if (pressed) {
      g.setColor(faceColor);
      g.fillRect(0, 0, width - 1, height - 1);

      g.setColor(Color.white);
      g.drawRect(1, 1, width - 2, height - 2);

      g.setColor(borderColor);
      g.drawRect(0, 0, width - 2, height - 2);
      g.setColor(fillColor);
      g.fillRect(1, 1, width - 3, height - 3);
    }
    else {
      g.setColor(faceColor);
      g.fillRect(0, 0, width - 1, height - 1);
      g.setColor(borderColor);
      g.drawRect(0, 0, width - 2, height - 2);
      g.setColor(Color.white);      
      g.drawRect(1, 1, width - 2, height - 2);
    }
    Font font = new Font("Dialog",Font.BOLD,12);
    g.setFont(font);
    FontMetrics fm = g.getFontMetrics();
    g.setColor(Color.black);
    // Centres the ascent-plus-descent box; e.g. height 20, ascent 12 and descent 3 give y = 2 + 12
    // = 14 as the baseline.
    int x = (width-fm.stringWidth(text))/2;
    int y = (height-fm.getAscent()-fm.getDescent())/2 + fm.getAscent();
    g.drawString(text,x,y);
    int pixels[] = new int[width*height];
    // Grabs the drawing back as ARGB ints so it can be drawn like the image buffers; if grabbing
    // fails the array stays zero.
    PixelGrabber pg = new PixelGrabber(image,0,0,width,height,
                                       pixels,0,width);
    try
    {
      pg.grabPixels();
    } 
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return pixels;
  }
  
  // Builds and caches the buffer for a state: the state's image with its
  // optional overlay composited on top.
  private void renderState(int state) {
    if(stateBuffers[state]==null) {
      // Bottom
      int add_buffer[] = new int[width*height];
      int add_alpha[] = new int[width*height];
      // The result is indexed as {{width,height}, pixels, alpha}.
      int add_data[][] = gid(stateImageNames[state],true);
      int add_buffer_bottom[] = add_data[1];
      int add_width_bottom = add_data[0][0];
      int add_height_bottom = add_data[0][1];
      int add_alpha_bottom[] = add_data[2];
      // Centres the image; e.g. a 30-wide image in a 40-wide button gives x 5, and negative
      // offsets for larger images are clipped by blendInto.
      int x = (width-add_width_bottom)/2;
      int y = (height-add_height_bottom)/2;
      blendInto(add_buffer, 
               add_alpha, 
               width, 
               add_buffer_bottom, 
               add_alpha_bottom, 
               add_width_bottom, 
               x, 
               y);
      if(!overlayNames[state].equals("")) {
        // Overlay
        int add_data_top[][] = gid(overlayNames[state],true);
        int add_buffer_top[] = add_data_top[1];
        int add_width_top = add_data_top[0][0];
        int add_height_top = add_data_top[0][1];
        int add_alpha_top[] = add_data_top[2];
        x = (width-add_width_top)/2;
        y = (height-add_height_top)/2;
        blendInto(add_buffer, 
                 add_alpha, 
                 width, 
                 add_buffer_top, 
                 add_alpha_top, 
                 add_width_top, 
                 x, 
                 y);
      }
      stateBuffers[state] = add_buffer;
      stateAlphaBuffers[state] = add_alpha;
    }
  }
  
  // Blend'n'Add
  private void blendInto(int[] buffer, 
                        int[] aBuffer, 
                        int srcWidth, 
                         int[] gBuffer, 
                         int[] gaBuffer, 
                         int gWidth, 
                         int gX, 
                         int gY) {
    // Heights come from array lengths, so each array must hold exactly width times height entries.
    int gHeight = gBuffer.length / gWidth;
    int srcHeight = buffer.length / srcWidth;
    // A missing alpha array is treated as fully opaque.
    if(gaBuffer == null)
      gaBuffer = createFilled(gWidth,gHeight,255);
    // Clips the source rectangle to the destination; e.g. gX -5 starts at source column 5.
    int lowerX = Math.max(0, -gX); 
    int higherX = Math.min(gWidth, srcWidth - gX);
    int lowerY = Math.max(0, -gY); 
    int higherY = Math.min(gHeight, srcHeight - gY);
    for (int pY = lowerY; pY < higherY; pY++) {
      for (int pX = lowerX; pX < higherX; pX++) {
        int offset = (pX + gX) + (gY + pY) * srcWidth;
        int colorDst = buffer[offset] & 0x00FFFFFF;
        int alphaDst = aBuffer[offset] & 0x000000FF;
        int colorSrc = gBuffer[pX + pY * gWidth] & 0x00FFFFFF;
        int alphaSrc = gaBuffer[pX + pY * gWidth] & 0x000000FF;
        // Source-over alpha a + b - ab/255; e.g. 128 over 128 gives 128 + 128 - 64 = 192.
        int alphaFinal = alphaDst + alphaSrc - ((alphaDst * alphaSrc) / 255);

            if (alphaFinal==0) {
                buffer[offset] = 0;
            }
            else if (alphaSrc == 255) {
                buffer[offset] = colorSrc;
            }
            else {
                // Weights out of 255, normalized by the result alpha; e.g. destination alpha 255
                // and source alpha 128 give final 255, dstFactor 127 and srcFactor 128.
                int dstFactor = ((alphaDst * (255 - alphaSrc)) / alphaFinal);
                int srcFactor = ((alphaSrc * 255) / alphaFinal);
                colorDst = colorAdjust(colorDst, dstFactor);
                colorSrc = colorAdjust(colorSrc, srcFactor);
                buffer[offset] = colorAdd(colorDst, colorSrc);
            }
            aBuffer[offset] = alphaFinal;
      }
    }
  }
  private int[] createFilled(int w, int h, int fill) {
    int pixels[] = new int[w*h];
    for(int i = 0; i < pixels.length; i++)
      pixels[i]=fill;
    return pixels;
  }
  // Adds two RGB colors per channel, saturating at 255.
  public static final int colorAdd(int color1, int color2) {
    // Masking clears the low bits of red and green, so bits 8, 16 and 24 of the sum hold only the
    // carries. Subtracting the carries shifted down by 8 turns each one into 0xFF for its channel,
    // which the OR then applies; e.g. blue 0xF0 + 0x20 saturates to 0xFF.
    int sum = (color1 & 0xFEFEFF) + (color2 & 0xFEFEFF);
    int magicAnd = sum & 0x01010100;
    return magicAnd - (magicAnd >> 8) | sum;
  }
  // Scales each RGB channel by factor/256.
  public static final int colorAdjust(int rgb, int factor) {
      // Red and blue are scaled in one multiply and green in another, and the masks drop spill and
      // the fractional byte before >>> 8; e.g. blue 200 with factor 128 gives 100.
      return (((rgb & 0xFF00FF) * factor & 0xFF00FF00) | ((rgb & 0x00FF00) * factor & 0x00FF0000)) >>> 8;
  }
  // Draws the button in its current state.
  public void ap() {
    updateState();
    if(textOnly) {
      if(textPixels==null) {
        textPixels = renderText(false);
        textPixelsAlt = renderText(true);
      }
      int[] buffer;
      if(state != 1 && !needsRedraw) {
        buffer = textPixels;
      }
      else
        buffer = textPixelsAlt;
        
    needsRedraw = false;
    applyFast( buffer,
               width,
               new Rectangle( 0,0,width,height ),
               null,
               0,
               null  );
    }
    else {
      renderState(this.state);
      Rectangle r = new Rectangle(width,height);
      needsRedraw = false;
      if(stateAlphaBuffers[state] == null &&
         width == tr().width && height == tr().height)
         applyFast(stateBuffers[state],
                 width,
                 new Rectangle(0,0,width,height),
                 null,
                 0,
                 null);

      else
        apply(stateBuffers[state],
              width,
              r,
              stateAlphaBuffers[state],
              width,
              r,
              false);
    }
  }
  
  // Handles text changes and enabling/disabling.
  public void handleEv( bob from, int type ) {
    if( type == 3 ) {
      // Assumes the sender is a bob12; clearing textPixels makes ap render the new text.
      text = ((bob12)from).value;
      textPixels = null;
      makeDirty();
    }
    else if(type == 4 ) {
      disabled=false;
      makeDirty();
    }
    else if(type == 5 ) {
      disabled=true;
      makeDirty();
    }
    // Every event type is also passed on to the base class.
    super.handleEv(from,type);
  }
  
  // Reads the repeat delay and either the button text or the image names
  // for each state.
  public void rd(DataInputStream dis) {
    try
    {
      // Field order must match the stream: delay, the text flag, then either four image and
      // overlay name pairs or one text.
      repeatDelay = dis.readInt();
      textOnly = dis.readBoolean();
      if(!textOnly) {
        for(int i=0;i<4;i++) {
          stateImageNames[i] = dis.readUTF();
          overlayNames[i] = dis.readUTF();
        }        
      }
      else {
        text = dis.readUTF();
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  // Autofire thread: while the button is held, counts a pending click every
  // repeatDelay ms; handleSysEv fires them.
  public void run() {
    // Advancing from a fixed schedule keeps the click rate steady; after a late pass the inner
    // loop counts every missed click at once.
    long nextClick = System.currentTimeMillis()+repeatDelay;
    enableSysEv(0);
    // Ends on release, on disable, on m.stop, or when a newer press replaces autofire.
    while(pressed && !disabled && !m.stop && autofire == Thread.currentThread())
    {
      while(nextClick < System.currentTimeMillis())
      {
        nextClick+=repeatDelay;
        synchronized(this)
        {
          pendingClicks++;
        }
      }
      makeDirty();
      try
      {
        // Checks every 10 ms, so a click is counted up to about 10 ms after it is due.
        Thread.sleep(10);
      }
      catch(Exception ex){}
    }
    // the thread of a newer press keeps the events and the count
    synchronized(this)
    {
      if(autofire == Thread.currentThread())
      {
        disableSysEv(0);
        pendingClicks=0;
      }
    }
  }
}
