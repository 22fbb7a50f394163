import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.Test;

public class PlayerTest {

    // The presentation data is the archive entry named as loadGame asks for it;
    // loading stops at the first object, whose class name prefix is hidden.
    // The listed resource has a checksum, so resm serves it by its plain name.
    @Test
    public void appletHandsTheArchivesToTheEngineWhichReadsTheHeader() throws Exception {
        Path dir = Files.createTempDirectory("player");
        byte[] data = Harness.data(d -> {
            d.writeFloat(2.5f);
            d.writeUTF("");
            d.writeBoolean(true);
            d.writeBoolean(false);
            d.writeByte(0x15);
            d.writeShort(1);
            d.writeUTF("r.txt#5");
            d.writeLong(8);
            d.writeInt(1);
            d.writeInt(3);
        }).readAllBytes();
        Files.write(dir.resolve("show.zip"), Harness.zip(true, "", data, "r.txt#5", "resource".getBytes()));
        WFApplet applet = Harness.applet(Map.of("archives", "show.zip"), dir.toUri().toURL());
        applet.start();
        ng e = (ng) applet.engine;
        for (int i = 0; i < 100 && e.rm == null; i++) {
            Thread.sleep(50);
        }
        applet.destroy();  // returns when the engine's thread has ended
        assertEquals(2.5f, e.version, 0);
        assertTrue(e.tryout);
        assertEquals(0x15, e.lType);
        assertEquals("resource", new String(e.rm.get("r.txt").is().readAllBytes()));
    }
}
