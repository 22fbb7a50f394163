/*
 * Holds named resources for the engine, filling them from zip archives passed to the constructor
 * and from URLs fetched on demand. The constructor loads every archive entry at once; register
 * queues keys that the run loop, started as a thread, fetches and loads one at a time until the
 * engine stops. get answers from the table first, then tries a checksum-free alias, then a direct
 * fetch run on its own thread. All paths share the resources table, so a key fetched by get is
 * skipped when the queue reaches it.
 */
import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class resm extends Thread {

    /**
     * Maps each key to its res; fetch and the constructor both store here.
     */
    public Hashtable resources = new Hashtable();
    private ng context;
    public Stack queue = new Stack();
    /**
     * Resources handed out by get that were not yet finished when requested; each appears once.
     */
    public Vector pr = new Vector();
    private Vector failed = new Vector();
    /**
     * Maps a checksum-free key to the full registered key, so get can find a queued resource by
     * either name.
     */
    private Hashtable aliases = new Hashtable();

    public void printMemUsg() {
        double total = 0;
        Enumeration cont = resources.keys();
        while (cont.hasMoreElements()) {
            String key = (String) cont.nextElement();
            // Size in kilobytes rounded to two decimals, e.g. 1536 bytes gives 1.5; the total adds
            // these rounded values.
            double size = WFTools.cutDecimals(((res) resources.get(key)).getData().length / 1024.0, 2);
            total += size;
            System.out.println(size + decrypt("") + WFTools.removeCheckSum(key) + "" + key + "");
        }
        System.out.println(WFTools.cutDecimals(total, 2) + decrypt(""));
    }

    protected void register(String key) {
        // A key registered twice is pushed twice; run skips the second copy once the first is
        // stored.
        queue.addElement(key);
        String rkey = WFTools.removeCheckSum(key);
        if (!rkey.equals(key)) {
            aliases.put(rkey, key);
        }
    }

    public resm(ng engine, Vector archives) {
        context = engine;
        Enumeration all = archives.elements();
        while (all.hasMoreElements()) {
            // The XOR below changes the caller's byte array in place.
            byte[] archive = (byte[]) all.nextElement();
            // archives that do not start with the zip signature are XOR-masked
            if (archive[0] != 0x50) {
                for (int i = 0; i < archive.length; i++) {
                    archive[i] ^= 0xaa;
                }
            }
            try {
                ZipInputStream zp = new ZipInputStream(new ByteArrayInputStream(archive));
                ZipEntry en;
                while ((en = zp.getNextEntry()) != null) {
                    // Each res is built on the shared zip stream, and load is called before
                    // getNextEntry moves that stream on.
                    res r = new res(engine, zp, this);
                    resources.put(en.getName(), r);
                    r.load();
                }
                zp.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public res get(String key) {
        res resource = (res) resources.get(key);
        if (resource == null) {
            // The alias is used only while its full key is not still waiting in the queue.
            if (queue.contains(key) == false && aliases.containsKey(key)) {
                return get((String) aliases.get(key));
            }
            resource = fetch(key);
            if (resource == null) {
                String rkey = WFTools.removeCheckSum(key);
                // On a failed fetch, retries with the checksum-free key; if stripping changes
                // nothing, returns null.
                return (rkey.equals(key) ? null : get(rkey));
            }
            // A newly fetched resource loads on its own thread, so get returns before the data is
            // complete.
            Thread t = new Thread(resource);
            t.start();
        }
        if (!resource.finished && pr.contains(resource) == false) {
            pr.addElement(resource);
        }
        return resource;
    }

    private synchronized res fetch(String key) {
        try {
            URLConnection cn;
            // The form of the key picks the base: this branch drops the first four characters and
            // resolves against rURL, or against a page parameter when one is given.
            if (key.startsWith(decrypt(""))) {
                URL cbase = context.rURL;
                String rurl = context.platform.getParameter(decrypt(""));
                if (rurl != null) {
                    cbase = new URL(rurl);
                }
                cn = new URL(cbase, key.substring(4)).openConnection();
                cn.setUseCaches(false);
            } else if (key.indexOf(decrypt("")) != -1) {
                cn = new URL(((Applet) context.platform.getCmp()).getCodeBase(), decrypt("") + key).openConnection();
            } else {
                cn = new URL(context.rURL, key).openConnection();
            }
            res resource = new res(context, new BufferedInputStream(cn.getInputStream()), this);
            resources.put(key, resource);
            return resource;
        } catch (Exception e) {
            // Each failing key is printed only once, however often it is retried.
            if (failed.contains(key) == false) {
                failed.addElement(key);
                System.out.println(key + decrypt(""));
            }
            return null;
        }
    }

    public void run() {
        while (!context.stop) {
            if (queue.size() > 0) {
                // Keys come off the stack last in, first out, so the most recently registered key
                // loads first.
                String key = queue.pop().toString();
                if (resources.get(key) != null) {
                    continue;
                }
                res resource = fetch(key);
                if (resource != null) {
                    resource.load();
                }
            }
            // The loop waits 70 ms on every pass, so at most one queued key is fetched per pass.
            context.sleep(70);
        }
    }

    // XOR with a repeating five-character key
    private static String decrypt(String s) {
        // Index i uses key position i % 5; index 7, for example, uses 0x1b.
        char[] carray = s.toCharArray();
        int CR = carray.length;
        for (int i = 0; i < CR; i++) {
            carray[i] ^= (char) (i % 5 == 0 ? 0x42 : i % 5 == 1 ? 0x7e : i % 5 == 2 ? 0x1b : i % 5 == 3 ? 0x59 : 0x71);
        }
        return new String(carray);
    }
}
