/*
 * Runs a frame-driven engine for a set of numbered objects and scenes. start stores the size, base
 * URL, platform and preloaded data, and can launch a thread. That thread's run loads a binary
 * description, then loops over updateFrame and an adaptive sleep until a stop is requested.
 * loadGame creates every object from its numeric type, wires up references between objects by
 * index, initializes them and makes the first object the active scene. Input enters through he and
 * is queued (mouse moves and drags merge into one pending event each), and updateFrame drains
 * queued events and sent values under the instance lock before rendering and pushing dirty
 * rectangles to the platform.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ng implements Runnable, NGInterface {
	/**
	 * Wall-clock time taken at the start of each loop iteration.
	 */
	public long rt;
	/**
	 * Frame time with the total paused time subtracted, so it stands still while paused.
	 */
	public long ft;
	/**
	 * Frame counter, incremented once at the end of each updateFrame.
	 */
	public int fn;
	// Used for keeping up the pause
	private long pauseStart;
	/**
	 * Sum of all finished pause spans in milliseconds.
	 */
	private long pausedTotal;
	// Used for speed debugging
	private boolean showFps;
	private long slowStart;
	/**
	 * Benchmark mode is on while this is above zero; run then counts frames from slowStart and
	 * skips its sleep.
	 */
	private int slowCounter;
	/**
	 * Desired milliseconds per frame; run's sleep adjustment steers towards it, and loadGame
	 * replaces it with a value read from the stream.
	 */
	private long targetFrameMs = 8;

	public WFPlayer platform;



	Hashtable lookupTable;
	Image textImage;
	// 16x16 icon drawn in the lower right corner
	private int[][] overTexts;
	/**
	 * Pixels of the current text box, row-major with textRect.width per row; null while no text is
	 * shown.
	 */
	private int[] text;

	/**
	 * Absolute time in milliseconds after which updateFrame clears the text.
	 */
	private long textLife;
	private Rectangle textRect;
	/**
	 * 16x16 area in the lower right of the scene, recomputed each frame while overTexts is set; he
	 * tests the pointer against it.
	 */
	private Rectangle helpAr;
	/**
	 * True while the pointer is right of and below helpAr's corner; this selects the hand cursor
	 * and makes a click open page 10.
	 */
	private boolean over;

	public resm rm;
	/**
	 * Scratch buffer shared by all callers of gb.
	 */
	private int[] rgb;
	public final Hashtable prop = new Hashtable();
	/**
	 * Last pointer position from move or drag events.
	 */
	public  Point mp = new Point(0, 0);
	/**
	 * Frames per second, measured over windows longer than 600 ms.
	 */
	public float fps = 10;
	private String typed = null;

	/**
	 * Every loaded object; the stream refers to objects by their index in this array.
	 */
	public bob[] wobs;





	/**
	 * System events waiting for the next updateFrame.
	 */
	private Vector cEvents = new Vector();
	/**
	 * Slot 0 holds the pending mouse move and slot 1 the pending drag; the array also serves as
	 * the lock for merging.
	 */
	private Event[] mEvents = new Event[2];
	/**
	 * Four listener lists; indexes 0 to 2 receive system events with the same id, index 3 receives
	 * key events.
	 */
	public Vector[] eventListeners = new Vector[4];

	public float version = 2;
	public Component canvas;
	public bob1 activeScene;
	/**
	 * Scenes that had no transition data; they are begun after loading and updated each frame when
	 * flagged.
	 */
	private bob1[] sc;
	public Vector preloadedDataVector;
	public boolean stop;
	/**
	 * Checked once per loop iteration; set by stop or by a failed load.
	 */
	private boolean stopRequested;
	public URL rURL;
	public int w;
	public int h;
	/**
	 * Compared by reference, so any newly created Cursor object counts as a change.
	 */
	private Cursor previousCursor = null;
	/**
	 * Flat list of pairs, target then value, filled by send.
	 */
	private Vector sentValues = new Vector();
	public int lType;
	public boolean tryout;

	/**
	 * Pops a pooled instance of the class if one exists, else builds one. The event class is
	 * matched separately because it is built with a three-argument constructor instead of
	 * newInstance. Any failure prints the trace and returns null.
	 */
	public Object getObject(Class cls) {
		synchronized (objectPool) {
			Stack s = (Stack) objectPool.get(cls.getName());
			if (s == null || s.isEmpty()) {
				try {
					if (eventClass == null) {
						try {
							eventClass = Class.forName(decryptString(""));
						} catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
					}
					if (cls == eventClass) {
						return new Event(null,0,null);
					} else {
						return cls.newInstance();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			} else {
				return s.pop();
			}
		}

	}

	/**
	 * Each class keeps at most 50 spare objects; further ones are dropped. Pooled objects keep
	 * their old field values, so callers must reset them.
	 */
	public void recycleObject(Object obj) {
		synchronized (objectPool) {
			String n = obj.getClass().getName();
			Stack s = (Stack) objectPool.get(n);
			if (s == null) {
				s = new Stack();
				objectPool.put(n, s);
			}
			if (s.size() < 50) {
				s.push(obj);
			}
		}
	}

	// If t is not null prints it on the screen for the given time
	public void showTxt(String t, long textTime) {
		if ( t==null )
			text = null;
		else {
			// The box sits at (5,5) and is 6 px wider than the text and ascent plus descent plus 2
			// high; text 40 px wide with ascent 11 and descent 3 gives 46x16.
			Font f = new Font(decryptString(""), Font.PLAIN, 12);
			FontMetrics fm = platform.getCmp().getFontMetrics(f);
			textRect = new Rectangle(5, 5, fm.stringWidth(t) + 6, fm.getAscent()
					+ fm.getDescent() + 2);
			textImage = platform.createImage(textRect.width, textRect.height);
			Graphics g = textImage.getGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, textRect.width, textRect.height);
			g.setColor(Color.black);
			g.drawString(t, 3 , fm.getAscent()+1);
			g.drawRect(0, 0, textRect.width - 1, textRect.height - 1);
			text = new int[textRect.width * textRect.height];
			// The pixels are grabbed into text so updateFrame can copy them straight into the
			// scene buffer.
			PixelGrabber pg = new PixelGrabber(textImage, 0, 0, textRect.width, textRect.height,
					text, 0, textRect.width);
			try {
				pg.grabPixels();
			} catch (Exception e) {
				e.printStackTrace();
			}
			textLife = System.currentTimeMillis() + textTime;
		}

		// When t is null, textRect still holds the old box, so the area the text covered is
		// redrawn.
		activeScene.addDirt(textRect);
	}

	/**
	 * A platform parameter takes precedence; prop is used only when the platform has none.
	 */
	public String getProp(String s) {
		String value = platform.getParameter(s);
		if (value == null) {
			value = (String) prop.get(s);
		}
		return value;
	}

	/**
	 * The buffer only grows and is not cleared, so the returned array may be longer than size and
	 * hold old data.
	 */
	public int[] gb(int size) {
		if (rgb == null || size > rgb.length) {
			rgb = new int[size];
		}
		return rgb;
	}

	/**
	 * The page number is placed between two strings to form the URL; any failure is silently
	 * ignored.
	 */
	public void showPage(int pageNo) {
		try {
			platform.showDocument(new URL(new StringBuffer(decryptString(""))
					.append(pageNo).append(decryptString("")).toString()), decryptString(""));
		} catch (Exception e) {
		}
	}

	/**
	 * Expects alternating true and false calls; each resume adds the span since the matching pause
	 * to pausedTotal, which ft subtracts.
	 */
	public void setPaused(boolean paused) {
		if (paused) {
			pauseStart = System.currentTimeMillis();
		} else {
			pausedTotal += System.currentTimeMillis() - pauseStart;
		}
	}

	/**
	 * Mouse ids from MOUSE_DOWN to MOUSE_DRAG go to the active scene only. Key events go to list
	 * 3, and ids below 3 go to the list with that index. bob.eventDepth is reset before each
	 * listener, and null entries are skipped here and removed later by updateFrame.
	 */
	private void dispatchSysEvent(Event e) {
		if (e.id >= Event.MOUSE_DOWN && e.id <= Event.MOUSE_DRAG) {
			activeScene.dm(e);
		} else {
			Vector set = null;
			if (e.id == Event.KEY_PRESS || e.id == Event.KEY_RELEASE) {
				set = eventListeners[3];
			}
			if (e.id < 3) {
				set = eventListeners[e.id];
			}

			if (set != null) {
				for (int i = 0; i < set.size(); i++) {
					bob o = (bob) set.elementAt(i);
					if (o != null) {
						bob.eventDepth = 0;
						o.handleSysEv(e);
					}
				}
			}
		}
	}

	/**
	 * Order per frame: object events, sent values, system events, listener cleanup, text expiry,
	 * render, cursor, overlays, then dirty rectangles to the platform and finally scene updates.
	 * The overlays are written after render so that render does not paint over them.
	 */
	public void updateFrame() {
		synchronized (this) {
			eventsAllowed = true;
			for (int k2 = 0; k2 < eventQueue.size(); k2++) {
				Event event = (Event) eventQueue.elementAt(k2);
				bob from = (bob) event.arg;
				((bob) event.target).handleEvCaller(from, event.id);
				// Events are returned to the pool once delivered, so handlers must not keep them.
				recycleObject(event);
			}
			eventQueue.removeAllElements();

			// deliver the values passed to send()
			while (!sentValues.isEmpty()) {
				// Pairs are taken two at a time; the value goes to every object with id 55 whose
				// toString equals the target.
				String target = (String) sentValues.firstElement();
				sentValues.removeElementAt(0);
				String value = (String) sentValues.firstElement();
				sentValues.removeElementAt(0);
				for (int k2 = 0; k2 < wobs.length; k2++) {
					if (wobs[k2].id == 55
							&& wobs[k2].toString().equals(target)) {
							wobs[k2].get(value);
					}
				}

			}


			// A per-frame event with id 0 is appended after the queued input, so list 0 listeners
			// run once per frame after all input.
			cEvents.addElement(new Event(null,0,null));
			synchronized (mEvents) {
				while (cEvents.size() > 0) {
					dispatchSysEvent((Event) cEvents.firstElement());
					cEvents.removeElementAt(0);
				}
				eventsAllowed = false;

				// forget the merged mouse move and drag events
				mEvents[0] = null;
				mEvents[1] = null;
			}
			// remove null entries
			for (int k2 = 0; k2 < eventListeners.length; k2++) {
				Vector v = eventListeners[k2];
				for (int k3 = 0; k3 < v.size(); k3++) {
					if (v.elementAt(k3) == null) {
						// The index is stepped back after a removal so the element that moved into
						// this slot is checked too.
						v.removeElementAt(k3--);
					}
				}
			}

			if (text != null && textLife < System.currentTimeMillis()) {
				showTxt(null, 0);
			}
			activeScene.render();
			Cursor cursor = over ? new Cursor(Cursor.HAND_CURSOR)
					: (activeScene.cd != null ? activeScene.cd.cursor : new Cursor(
							Cursor.DEFAULT_CURSOR));
			if (cursor != previousCursor) {
				previousCursor = cursor;
				platform.getCmp().setCursor(cursor);
			}

			if (text != null) {
				for (int i = 0; i < textRect.height; i++) {
					for (int i2 = 0; i2 < textRect.width; i2++) {
						// The text is copied row by row into the scene's first buffer at
						// textRect's offset, using w as the row stride.
						activeScene.fp[0][(i + textRect.y) * w + textRect.x + i2] = text[textRect.width
								* i + i2];
					}
				}
			}
			if (overTexts != null) {
				// For a 320x240 scene the icon area starts at (302,222).
				helpAr = new Rectangle(activeScene.gr.width - 18, activeScene.gr.height
						- 18, 16, 16);
				for (int i = 0; i < 16; i++) {
					System.arraycopy(overTexts[i], 0, activeScene.fp[0],
							(helpAr.y + i) * activeScene.gr.width + helpAr.x, 16);
				}
			}
			platform.updateScene(activeScene.dirtyRects);
			for (int i = 0; i < sc.length; i++) {
				if (sc[i].needsUpdate)
					sc[i].update();

			}
		}

		if (canvas != null) {
			// Sent outside the instance lock, once per frame.
			canvas.handleEvent(new Event(null, 0L, 1, 0, 0, 0, 0));
		}
		fn++;
	}

	// sleeps, ignoring interruptions
	public void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * With runNow false the caller must run run itself.
	 */
	public void start(Vector rd, int width, int height, URL rURL,
			WFPlayer platform, boolean runNow) {
		this.preloadedDataVector = rd;
		this.w = width;
		this.h = height;
		this.rURL = rURL;
		this.platform = platform;

		if (runNow) {
			new Thread(this).start();
		}
	} // start

	/**
	 * Blocks until platform is cleared, which happens only when run ends, so run must be running.
	 */
	public void stop() {
		stopRequested = true;
		while (platform != null)
			sleep(30);
	} // stop

	/**
	 * Delivers an id 2 event to list 2 with events allowed, then clears platform, which releases
	 * stop.
	 */
	public void shutdown() {
		eventsAllowed = true;
		dispatchSysEvent(new Event(null, 2, null));
		stop = true;
		platform = null;
	}

	public void run() {
		try {
			int frames = 0;
			long measureStart = 0;
			// sleep time, adapted towards the target frame time
			double sleepTime = 5;
			long nextSlowText = 0;
			loadGame();
			
			for (; ;) {
				rt = System.currentTimeMillis();
				ft = rt - pausedTotal;

				frames++;
				double elapsed = rt - measureStart;
				if (elapsed > 600) {

					fps = (float) (frames * 1000f / elapsed);
					if (showFps) {
						// Adding 1e-11 turns the float into a double with many decimals, so the
						// string is long enough for substring(0, 7).
						showTxt((fps + 1e-11 + "").substring(0, 7), 2000);
					}
					sleepTime = Math.max(0, sleepTime + .3*(targetFrameMs - elapsed/frames));
					measureStart = rt;
					frames = 0;
				}

				// benchmark mode: frames per second since it was started
				if (slowCounter > 0) {
					if (rt > nextSlowText) {
						nextSlowText = rt + 5000;
						showTxt((slowCounter * 1000f / (rt - slowStart) + 1e-11
								+ "").substring(0, 7), 100000);
					}
					slowCounter++;
				}

				if (stopRequested) {
					break;
				}

				updateFrame();
				if (slowCounter == 0) {
					sleep((long) Math.max(5, sleepTime));
				}
			}
			// Reached only when the loop breaks; an exception instead skips shutdown and clears
			// platform directly.
			shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			platform = null;
		}

	}

	/**
	 * Key presses feed a typed-string matcher for debug commands. Mouse input updates mp and the
	 * help-area hover state. All events are then queued for the next frame, with moves and drags
	 * merged.
	 */
	public void he(Event e) {

		if (e.id == Event.KEY_PRESS) {

			char c = (char) (e.key);

			char[] sequence = new char[] {};
			if (keyIndex > 3) {
				keyIndex = 0;
				typed = "" + c;
			} else {
				if (typed != null) {
					typed = typed + c;
				}

				if (c == sequence[keyIndex]) {
					keyIndex++;
				} else {
					keyIndex = 0;
				}
			}

			if (typed != null) {

				if (typed.equals("")) {
					showFps = !showFps;
				} else if (typed.equals("")) {
					slowCounter = 1;
					slowStart = rt;
					targetFrameMs = -1000000L;
				} else if (typed.equals(decryptString(""))) {
					System.out.println(decryptString(""));
					int total = 0;
					Vector v = new Vector();
					// The memory report repeatedly takes the object with the largest getMemUsed,
					// so output is in descending order. It prints in MiB with two decimals those
					// objects whose getMemUsed divided by 1024 exceeds 50, then the total.
					for (int elementIndex = 0; elementIndex < wobs.length; elementIndex++) {
						v.addElement(wobs[elementIndex]);
					}
					while (v.size() > 0) {
						bob maxObj = null;
						for (Enumeration i = v.elements(); i
								.hasMoreElements();) {
							bob o = (bob) i.nextElement();
							if (maxObj == null
									|| o.getMemUsed() > maxObj.getMemUsed()) {
								maxObj = o;
							}
						}
						v.removeElement(maxObj);
						total += maxObj.getMemUsed();
						if (maxObj.getMemUsed() / 1024 > 50) {
							String txt = maxObj.name;
							if (maxObj == activeScene) {

								txt = decryptString("");
							}
							String post = "";
							if (maxObj.getMemInfo() != null) {
								post = new StringBuffer(decryptString(""))
										.append(maxObj.nr).append(decryptString("")).toString();
							}
							System.out.println(WFTools.cutDecimals(maxObj
									.getMemUsed()
									/ (1024d * 1024d), 2)
									+ decryptString("") + txt + post);
						}
					}
					System.out.println(WFTools.cutDecimals(total
							/ (1024d * 1024d), 2)
							+ decryptString(""));
				} else if (typed.startsWith(decryptString("")) && e.key == Event.ENTER) {
					System.out.println(decryptString(""));
					// Characters from index 2 up to the final one, which is the Enter key, are
					// parsed as an index into wobs; a typed string whose middle is 12 prints
					// object 12's memory info.
					int i = Integer.parseInt(typed.substring(2,
							typed.length() - 1));
					System.out.println(wobs[i].getMemInfo());
					typed = "";
				} else if (typed.equals(decryptString(""))) {
					System.out.println(decryptString(""));
					rm.printMemUsg();
				}
			}
		}

		if (e.id == Event.MOUSE_MOVE || e.id == Event.MOUSE_DRAG) {
			mp.move(e.x, e.y);
		}
		over = (helpAr != null) && e.x > helpAr.x && e.y > helpAr.y;
		if (over && e.id == Event.MOUSE_DOWN) {
			showPage(10);
		}

		e.when = -1;

		// Only the first move and first drag of a frame are queued; later ones overwrite that
		// event's coordinates, so listeners see the latest position once.
		if (e.id == Event.MOUSE_MOVE || e.id == Event.MOUSE_DRAG) {
			int i = e.id == Event.MOUSE_MOVE ? 0 : 1;
			synchronized (mEvents) {
				if (mEvents[i] != null) {
					// keep the old object but update it
					mEvents[i].x = e.x;
					mEvents[i].y = e.y;
					return;
				} else {
					// later events of this kind update this object
					mEvents[i] = e;
				}
			}
		}
		cEvents.addElement(e);
	}

	public synchronized void loadGame() {
		

		for (int i = 0; i < eventListeners.length; i++) {
			eventListeners[i] = new Vector();
		}

		// The resource manager takes ownership of the preloaded data, and the field is dropped.
		rm = new resm(this, preloadedDataVector);
		preloadedDataVector = null;
		DataInputStream is = null;
		try {
			String s = decryptString("");
			InputStream fis = null;
			try {
				// The stream comes from the resource manager first, and from a URL relative to
				// rURL if that fails or returns nothing.
				fis = rm.get(s).is();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// fall back to loading from the URL
			if (fis == null) {
				fis = new URL(rURL, s).openStream();
			}

			is = new DataInputStream(new BufferedInputStream(fis,
					16 * 1024));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// scenes read without transition data
		Vector scenes = new Vector();

		try {
			String val = platform.getParameter(decryptString(""));
			// Header order: version float, a string, tryout flag, a second flag, a byte type, the
			// resource name count and names, the target frame time, then the object count.
			version = is.readFloat();
			String vm = is.readUTF();
			tryout = is.readBoolean();
			boolean m = is.readBoolean();
			lType = is.readByte();
			if (lType != 0x15 && (platform.getParameter(decryptString("")) == null || !platform.getParameter(decryptString("")).equalsIgnoreCase(decryptString("")))) {
				showPage(1);
			}

			for (short i = is.readShort(); i > 0; i--) {
				rm.register(is.readUTF());
			}

			rm.start();
			if (vm.equals("") || !val.equals(vm) || lType == 0x16) {
				overTexts = loadOverlay();
			}
			targetFrameMs = is.readLong();
			int size = is.readInt();

			wobs = new bob[size];

			for (int i = 0; i < wobs.length; i++) {
				int wType = is.readInt();
				// The class name is a prefix plus the absolute type number, with a different
				// prefix for negative types.
				bob go = (bob) Class.forName(
						wType < 0 ? new StringBuffer(decryptString(""))
								.append(-wType).toString() :
						new StringBuffer(decryptString(""))
								.append(wType).toString()).newInstance();
				go.id = wType;
				wobs[i] = go;
				go.nr = i;
			}

			// read the data of every object
			for (int i = 0; i < wobs.length; i++) {
				bob o = wobs[i];
				o.engine = this;
				o.platform = platform;
				short type = is.readShort();
				o.type = type;
				if (version >= 1.3f) {
					o.name = is.readUTF();
				}
				if (type == 3) {
					bob1 scene = (bob1) o;
					scene.gr = new Rectangle(0, 0, is.readShort(), is
							.readShort());
					scene.bc = is.readInt();
					short layers = is.readShort();
					for (int j = 0; j < layers; j++) {
						scene.putLay(wobs[is.readShort()], 0);
					}
				}
				boolean trEx = is.readBoolean();
				if (trEx) {
					o.tr = new double[] { is.readShort(),
							is.readShort(), is.readShort(), is.readShort() };
					o.opacity = is.readFloat();
					o.ac = is.readBoolean();
					o.syncFlag = is.readBoolean();
					o.target = (bob1) wobs[is.readShort()];
					o.virtualTarget = (bob1) wobs[is.readShort()];
					o.anchor = is.readShort();
					short cursorType = is.readShort();
					// A cursor type of 14 leaves the object's cursor null.
					if (cursorType != 14) {
						o.cursor = new Cursor(cursorType);
					}
				} else if (type == 3) {
					scenes.addElement(o);
				}
				o.children = new bob[is.readShort()];
				for (int j = 0; j < o.children.length; j++) {
					o.children[j] = wobs[is.readShort()];
				}
				short connections = is.readShort();
				o.wSP = new short[connections];
				o.wDP = new short[connections];
				o.wDW = new bob[connections];
				for (short j = 0; j < connections; j++) {
					short sourcePort = is.readShort();
					o.wSP[j] = sourcePort;
					// dc stays true only while no source port falls in 29101 to 29106.
					o.dc = o.dc && (sourcePort < 29101
							|| sourcePort > 29106);
					o.wDW[j] = wobs[is.readShort()];
					o.wDP[j] = is.readShort();
				}
				o.rd(is);
			}

			sc = new bob1[scenes.size()];
			scenes.copyInto(sc);
			ft = System.currentTimeMillis();
			for (int i = 0; i < wobs.length; i++) {
				// Progress moves from 75 towards 100; with 4 objects it reports 81, 87, 93 and
				// 100.
				platform.setP(75 + 25 * (i + 1) / wobs.length);
				if (wobs[i].tr != null) {
					wobs[i].tsr = wobs[i].target.gr;
				}
				wobs[i].init();
			}
			// The first object must be a scene; it becomes the active scene before an id 1 event
			// is queued for the first frame.
			ag((bob1) wobs[0]);
			lookupTable = new Hashtable();
			cEvents.addElement(new Event(null, 1, null));

			for (int i = 0; i < sc.length; i++) {
				sc[i].begin();
			}


			if (tryout) {
				// This trailing flag is present in the stream only when tryout is set.
				boolean h = is.readBoolean();
				if ( !h && !m)
					runTryout();
			}
			is.close();
			platform.setP(100);

		} catch (Exception e) {
			e.printStackTrace();
			// a failed load releases the data and stops the engine
			try {
				is.close();
			} catch (Exception e2) {
			}
			// A failed load stops the loop on its first check, and run then calls shutdown.
			stopRequested = true;
		}

	} // loadGame

	/**
	 * If the class lookup fails it shows page 3 and returns a blank 16x16 icon.
	 */
	private int[][] loadOverlay() {
		try {
			Class.forName(decryptString(""));
		return Tocl.getIcon();
	} catch (Exception e) {
		showPage(3);
		return new int[16][16];
		}
	}
	private void runTryout() {
		Tocl.start(this);
	}

	/**
	 * After cp the whole scene is marked dirty and its pixel buffer handed to the platform, so a
	 * scene switch repaints fully.
	 */
	public void ag(bob1 scene) {
		scene.cp();
		activeScene = scene;
		activeScene.addDirt(activeScene.gr);
		platform.setScene(activeScene.fp, activeScene.gr.width, activeScene.gr.height);
	}

	/**
	 * Synchronized on the same lock as updateFrame, so each target and value stay adjacent.
	 */
	public synchronized void send(String target, String value) {
		sentValues.addElement(target);
		sentValues.addElement(value);
	}



	private Hashtable objectPool = new Hashtable();

	/**
	 * Position in the key sequence being matched by he.
	 */
	private int keyIndex;

	public bob mouseOverObj = null;
	static Class eventClass;

	/**
	 * True only while updateFrame delivers events and during shutdown.
	 */
	public boolean eventsAllowed = false;

	/**
	 * Each character is XORed with one of five fixed keys chosen by its position modulo 5, so
	 * applying it twice returns the input.
	 */
	private static String decryptString(String encrypted) {
		{
			char[] cc = encrypted.toCharArray();
			int len=cc.length;
			for (int i = 0; i < len; i++) {
				char c = cc[i];
				switch (i % 5) {

					case 0:
						c = (char) (c ^ 118);
						break;

					case 1:
						c = (char) (c ^ 28);
						break;

					case 2:
						c = (char) (c ^ 71);
						break;

					case 3:
						c = (char) (c ^ 62);
						break;

					default:
						c = (char) (c ^ 1);
						break;

				}
				cc[i] = c;
			}
			return new String(cc);
		}
	}

	/**
	 * Object events whose target is the receiver and whose arg is the sender; drained and recycled
	 * each frame.
	 */
	public Vector eventQueue = new Vector();


}
