/*
 * Checks resource loading and PNG decoding against data built in place. One test feeds resm plain
 * and masked zip archives plus files in a temporary directory. It reads them back by plain name,
 * by checksum-stripped name and by fetch key, and counts how often a missing file is reported. The
 * PNG tests rewrite images from javax.imageio so that every row filter and split IDAT data occur,
 * then compare what PngImg.gid returns with the raster's values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import org.junit.Test;

public class ResourceTest {

    private static String text(res r) throws Exception {
        return new String(r.is().readAllBytes());
    }

    @Test
    public void managerServesArchivesChecksumKeysAndFetchedFiles() throws Exception {
        Path dir = Files.createTempDirectory("res");
        Files.writeString(dir.resolve("b.txt"), "fetched");
        Files.writeString(dir.resolve("c.txt"), "queued");
        ng e = new ng();
        e.platform = Harness.applet(Map.of(), null);
        e.rURL = dir.toUri().toURL();
        Vector archives = new Vector();
        archives.addElement(Harness.zip(false, "a.txt", "plain".getBytes()));
        archives.addElement(Harness.zip(true, "m.txt#77", "masked".getBytes()));
        resm rm = new resm(e, archives);
        rm.register("m.txt#77");
        rm.register("res/c.txt");  // fetch drops the first four characters of a key from the URL
        rm.start();
        try {
            assertEquals("plain", text(rm.get("a.txt")));
            // The masked archive stores this entry as m.txt#77, and it is asked for without its
            // checksum.
            assertEquals("masked", text(rm.get("m.txt")));
            assertEquals("fetched", text(rm.get("res/b.txt")));
            // A fetched file is kept, so a second get returns the same res.
            assertSame(rm.get("res/b.txt"), rm.get("res/b.txt"));
            // c.txt is only registered, so it is fetched in the background; this waits up to 100
            // times 50 ms for it to appear.
            for (int i = 0; i < 100 && rm.resources.get("res/c.txt") == null; i++) {
                Thread.sleep(50);
            }
            assertEquals("queued", text((res) rm.resources.get("res/c.txt")));

            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed, true));
            try {
                assertNull(rm.get("res/none.txt"));
                assertNull(rm.get("res/none.txt"));
            } finally {
                System.setOut(out);
            }
            // Splitting with limit -1 keeps trailing pieces, so the piece count minus one counts
            // occurrences: the two failed gets print the name once in all.
            assertEquals(1, printed.toString().split("none.txt", -1).length - 1);
        } finally {
            // Runs even when an assertion fails, raising the engine's stop flag.
            e.stop = true;
        }
    }

    /**
     * Writes one PNG chunk: data length, four-byte type, data, then the CRC-32 of type and data,
     * as PNG requires.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    // Rewrites a PNG that javax.imageio wrote unfiltered: row y gets filter
    // y % 5, and the image data goes into IDAT chunks of 8 KiB.
    private static byte[] refilter(byte[] png, int bpp) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(png, 8, png.length - 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(), idat = new ByteArrayOutputStream();
        out.write(png, 0, 8);
        int stride = 0;
        while (in.hasRemaining()) {
            // The array holds the type and the data, because the length field does not count the
            // type.
            byte[] chunk = new byte[in.getInt() + 4];
            in.get(chunk).getInt();
            String type = new String(chunk, 0, 4);
            byte[] data = Arrays.copyOfRange(chunk, 4, chunk.length);
            if (type.equals("IHDR")) {
                // One filter byte starts each row, so a 40-pixel grey row takes 41 bytes and a
                // 150-pixel RGB row takes 150 * 3 + 1 = 451.
                stride = ByteBuffer.wrap(data).getInt() * bpp + 1;
            } else if (type.equals("IDAT")) {
                idat.write(data);
                // IDAT data is gathered and not written here; the new IDAT chunks go out just
                // before IEND.
                continue;
            } else if (type.equals("IEND")) {
                byte[] rows = new InflaterInputStream(new ByteArrayInputStream(idat.toByteArray())).readAllBytes();
                for (int y = rows.length / stride - 1; y >= 0; y--) {  // upwards and leftwards: neighbours stay raw
                    // Row y gets filter y % 5, so rows 0, 5 and 10 stay unfiltered and row 7 uses
                    // Up.
                    int at = y * stride, f = y % 5;
                    rows[at] = (byte) f;
                    // Index 0 is the filter byte, so a left neighbour exists only past bpp; the
                    // first row has no upper neighbours and uses zero.
                    for (int i = stride - 1; i > 0; i--) {
                        int a = i > bpp ? rows[at + i - bpp] & 255 : 0;
                        int b = y > 0 ? rows[at - stride + i] & 255 : 0;
                        int c = i > bpp && y > 0 ? rows[at - stride + i - bpp] & 255 : 0;
                        int pa = Math.abs(b - c), pb = Math.abs(a - c), pc = Math.abs(a + b - 2 * c);
                        int paeth = pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
                        // Filters 1 to 4 subtract the left, upper, floored-average or Paeth
                        // predictor, and byte arithmetic wraps modulo 256 as PNG decoding expects.
                        rows[at + i] -= f == 1 ? a : f == 2 ? b : f == 3 ? (a + b) / 2 : f == 4 ? paeth : 0;
                    }
                }
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                DeflaterOutputStream deflater = new DeflaterOutputStream(z);
                deflater.write(rows);
                deflater.close();
                byte[] zipped = z.toByteArray();
                // Random samples barely shrink when deflated, so the 150 by 150 RGB image needs
                // several 8 KiB chunks.
                for (int i = 0; i < zipped.length; i += 8192) {
                    chunk(out, "IDAT", Arrays.copyOfRange(zipped, i, Math.min(zipped.length, i + 8192)));
                }
            }
            // IEND and every chunk other than IDAT are copied unchanged.
            chunk(out, type, data);
        }
        return out.toByteArray();
    }

    // The RGB image spans several IDAT chunks; palette images javax.imageio
    // filters itself.
    @Test
    public void decodesEveryColourTypeThroughEveryFilter() throws Exception {
        Random random = new Random(7);
        byte[] r = new byte[16], g = new byte[16], b = new byte[16], a = new byte[16];
        random.nextBytes(r);
        random.nextBytes(g);
        random.nextBytes(b);
        random.nextBytes(a);
        ComponentColorModel grayAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        BufferedImage[] images = {
            new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY),
            new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB),
            new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 16, r, g, b)),
            new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 16, r, g, b, a)),
            new BufferedImage(grayAlpha, grayAlpha.createCompatibleWritableRaster(40, 30), false, null),
            new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB),
        };
        for (BufferedImage image : images) {
            WritableRaster raster = image.getRaster();
            int bands = raster.getNumBands();
            int w = image.getWidth(), h = image.getHeight();
            // Palette images get indices below their 16 entries; all other samples take any byte
            // value.
            int max = image.getColorModel() instanceof IndexColorModel ? 16 : 256;
            boolean gray = image.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY;
            boolean hasAlpha = image.getColorModel().hasAlpha();
            int[] expected = new int[w * h], alpha = new int[w * h];
            for (int i = 0; i < w * h; i++) {
                for (int k = 0; k < bands; k++) {
                    raster.setSample(i % w, i / w, k, random.nextInt(max));
                }
                // Grey is copied into all three colour bytes, so 0x7f gives 0x7f7f7f, with the
                // second sample as alpha on top. Colour images use getRGB, with its alpha byte
                // cleared when the image has no alpha.
                expected[i] = gray ? raster.getSample(i % w, i / w, 0) * 0x10101
                        | (hasAlpha ? raster.getSample(i % w, i / w, 1) << 24 : 0)
                        : image.getRGB(i % w, i / w) & (hasAlpha ? -1 : 0xffffff);
                alpha[i] = expected[i] >>> 24;
            }
            byte[] png = max == 16 ? Harness.png(image) : refilter(Harness.png(image), bands);
            int[][] data = new PngImg().gid(new ByteArrayInputStream(png));
            assertArrayEquals(new int[] { w, h }, data[0]);
            assertArrayEquals(expected, data[1]);
            assertArrayEquals(hasAlpha ? alpha : null, data[2]);
        }
    }

    @Test
    public void refusesSixteenBitImages() throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_USHORT_GRAY);
        // The image has one non-zero sample, yet gid is expected to return 16 pixels that are all
        // zero.
        image.getRaster().setSample(1, 1, 0, 40000);
        int[][] data = new PngImg().gid(new ByteArrayInputStream(Harness.png(image)));
        assertArrayEquals(new int[16], data[1]);
    }
}
