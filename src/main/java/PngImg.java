/*
 * Decodes a PNG stream with 8-bit samples into ARGB ints: gid reads the 8-byte signature, then
 * calls readChunk repeatedly until the end chunk makes it return false. Each readChunk call
 * consumes one whole chunk, including its trailing 4-byte CRC. The header chunk sizes pixels and
 * sets colorType, bytesPerPixel and hasAlpha, which the palette, transparency and data cases
 * depend on, so it must come first. Image data is inflated through IdatIs, unfiltered row by row
 * and converted for each color type into pixels and, when hasAlpha, into alpha.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class PngImg
{
  public int pixels[]; // argb format.
  /**
   * Allocated by the data case only when hasAlpha is set, so it stays null for gray or RGB images
   * without transparency.
   */
  public int alpha[]; // only if indexed or alpha'd.
  public int width;  
  /**
   * Each entry holds R, G, B, A; alpha starts at 255 until a transparency chunk overwrites it.
   */
  private byte[][] palette;
  /**
   * Bytes per pixel at bit depth 8; also the width of the zero prefix at the start of the row
   * buffers.
   */
  private int bytesPerPixel = 0;
  private int colorType = 0;
  private int height = 0;
  private boolean hasAlpha = false;
  
  /**
   * Any exception is printed and the fields filled so far are still returned as {{width,height},
   * pixels, alpha}; pixels stays null if no header was read.
   */
  public int[][] gid(InputStream fIn)
  { 
    byte signature[] = new byte[8];
    byte compare[] = { };
    
    try
    {
      fIn.read(signature);
      do
      {} while(readChunk(fIn));
    }
    catch (Exception ex)
    {
      if(!new String(signature).equals(new String(compare)))
        System.out.println(decodeString(""));
      ex.printStackTrace();
    }
    int data[][] = { {width,height}, pixels, alpha };
    return data;
  }
  
  /**
   * Chunk type codes as big-endian ints, so they compare directly with readInt's result.
   */
  private final int headerType = 0x49484452;
  private final int paletteType = 0x504c5445;
  private final int dataType = 0x49444154;
  private final int endType = 0x49454e44;
  private final int transparencyType = 0x74524e53;
    
  private final int colorTypeGray = 0;
  private final int colorTypeRgb = 2;
  private final int colorTypeIndexed = 3;
  private final int colorTypeGrayAlpha = 4;
  private final int colorTypeRgba = 6;
  
  private final int filterNone = 0;
  private final int filterSub = 1;
  private final int filterUp = 2;
  private final int filterAverage = 3;  
  private final int filterPaeth = 4;
  
  /**
   * Big-endian 32-bit read, most significant byte first, as PNG stores lengths and types.
   */
  private final int readInt(InputStream stream) throws IOException
  {
    return (stream.read()<<24) | (stream.read()<<16) | (stream.read()<<8) | (stream.read());
  }
  
  /**
   * Reads length and type, consumes the body according to type, then skips the 4-byte CRC; only
   * the end chunk returns false, and it skips its own CRC.
   */
  private final boolean readChunk(InputStream stream) throws IOException
  {
    int length = readInt(stream);
    int type = readInt(stream);
    
    // A length with its top bit set reads as negative here and is rejected.
    if(length < 0)
      throw new IOException(decodeString(""));
    
    switch(type)
    {
      case headerType:
        width = readInt(stream);
        height = readInt(stream);
        // The cap keeps width*4 plus padding within an int for the row buffers, and width*height
        // must fit an int for pixels; e.g. width 100000 and height 30000 give 3e9 and are
        // rejected.
        if(width <= 0 || height <= 0 || width > (Integer.MAX_VALUE - 4) / 4
           || (long)width * height > Integer.MAX_VALUE)
          throw new IOException(decodeString(""));
        pixels = new int[width*height];
        
        // Only bit depth 8 is accepted; every later byte-per-channel step assumes it.
        if(stream.read() != 8)
          throw new IOException(decodeString(""));

        colorType = stream.read();        
        // The compression and filter method bytes are skipped unchecked; the interlace byte that
        // follows must be 0.
        stream.read();
        stream.read();
        if(stream.read() != 0)
          throw new IOException(decodeString(""));
        
        switch(colorType)
        {
          case colorTypeGray:
            bytesPerPixel = 1;
            break;
          case colorTypeRgb: 
            bytesPerPixel = 3;
            break;
          case colorTypeIndexed:
            bytesPerPixel = 1;
            break;
          case colorTypeGrayAlpha:
            bytesPerPixel = 2;
            hasAlpha = true;
            break;
          case colorTypeRgba:
            bytesPerPixel = 4;
            hasAlpha = true;
            break;
          default:
            throw new IOException(decodeString(""));
        }
        break;
        
      case paletteType:
        // Keeps length/3 whole entries; e.g. length 10 gives 3 entries and skip(1) drops the
        // leftover byte.
        palette = new byte[length/3][4];
        for(int j=0;j<palette.length;j++)
        {
          palette[j][0] = (byte)stream.read();
          palette[j][1] = (byte)stream.read();
          palette[j][2] = (byte)stream.read();
          palette[j][3] = (byte)255;
        }
        stream.skip(length%3);
        break;
        
      // One alpha byte per palette entry (indexed images only).
      case transparencyType:
        switch(colorType)
        {
          case colorTypeIndexed:
            hasAlpha = true;
            for(int i=0;i<length;i++)
            {
              int value = stream.read();
              // Bytes beyond the palette, or a transparency chunk that comes before the palette,
              // are read and discarded.
              if(palette != null && i < palette.length)
                palette[i][3] = (byte)value;
            }
              
            break;
            
          default:
            stream.skip(length);
            break;
        }
        break;
        
      // Decode image data, continuing into following IDAT chunks.
      case dataType:
        {
          // remaining starts at this chunk's length, and the inflater reads only through IdatIs.
          IdatIs idatStream = new IdatIs(stream,length);
          InflaterInputStream inStream = new InflaterInputStream(idatStream,new Inflater(),4096);
          int filter = 0;
          // Rows have bytesPerPixel leading zero bytes, so the left index a = i - bytesPerPixel
          // never goes negative; old starts all zero, which is PNG's rule for the row above the
          // first.
          byte old[] = new byte[width*bytesPerPixel+bytesPerPixel];
          byte row[] = new byte[width*bytesPerPixel+bytesPerPixel];    
          int rowPointer = 0;
          boolean noMoreIdat = false;
          
          if(hasAlpha && alpha == null)
            alpha = new int[pixels.length];
          
          // One pass per scanline: a filter-type byte, then width*bytesPerPixel bytes of filtered
          // data.
          while(rowPointer < pixels.length)
          {
            filter = inStream.read();
            
            // Once the current chunk is used up, this peeks past its CRC at the next chunk header.
            // If it is another data chunk, remaining is refilled with its length so inflation
            // continues. Otherwise reset rewinds, and the CRC skip at the end of readChunk
            // consumes the CRC.
            if(idatStream.available() == -1 && !noMoreIdat)
            {
              stream.mark(16);
              stream.skip(4);
              int nextLength = readInt(stream);
              if (readInt(stream) != dataType)
              {
                stream.reset();
                noMoreIdat = true;
              }
              else
                idatStream.remaining = nextLength;
            }
            
            // The prefix slots stay zero; the loop keeps reading because the inflater may return
            // fewer bytes than requested.
            int filled = bytesPerPixel + inStream.read(row, bytesPerPixel, row.length - bytesPerPixel);
            
            while(filled < row.length)
              filled += inStream.read(row,filled,row.length - filled);
            
            // Each filter adds a predictor to the stored byte; byte addition wraps mod 256, as PNG
            // requires.
            switch(filter)
            {
              case filterNone:
                break;
                
              // a trails i by one pixel, so each byte adds the already rebuilt byte to its left.
              case filterSub:
                {
                  int a = 0;
                  for(int i = bytesPerPixel;i < row.length;i++)
                  {
                    row[i] += row[a++];
                  }
                  break;
                }
                
              case filterUp:
                {
                  for(int i = bytesPerPixel;i<row.length;i++)
                  {
                    row[i] += old[i];
                  }
                  break;
                }
                
              // Uses unsigned left and up values; e.g. left 200 and up 101 average to 150, which
              // is added and truncated to 8 bits.
              case filterAverage:
                {
                  int a = 0;
                  for(int i = bytesPerPixel;i < row.length;i++)
                  {
                    int avg = ((row[a]&0xff) + (old[i]&0xff)) >> 1;
                    row[i] = (byte)(((row[i])&0xff) + avg);
                    a++;
                  }
                  break;
                }
        
              case filterPaeth:
                {
                  int a = 0;
                  for(int i=bytesPerPixel;i<row.length;i++)
                  {
                    // Left, up and upper-left are passed unsigned; upper-left comes from the zero
                    // prefix of old for the first pixel.
                    row[i] += paeth(row[a]&0xff,old[i]&0xff,old[a]&0xff);
                    a++;
                  }
                  break;
                }
            }
            // The rebuilt row, zero prefix included, becomes the up row for the next scanline.
            System.arraycopy(row,0,old,0,row.length);
            
            int at = bytesPerPixel;
          
            // Samples are stored per pixel as R, G, B and optional A at depth 8, and packed as
            // 0xAARRGGBB; types without alpha leave the top byte 0.
            switch(colorType)
            {
              case colorTypeRgba:
                for(int i=0;i<width;i++)
                {
                  pixels[rowPointer] = (row[at++]&0xff)<<16;
                  pixels[rowPointer] |= (row[at++]&0xff)<<8;
                  pixels[rowPointer] |= row[at++]&0xff;
                  int alpha_value = row[at++]&0xff;
                  pixels[rowPointer] |= (alpha_value<<24);
                  alpha[rowPointer++] = alpha_value;
                }
                break;
                
              case colorTypeRgb:
                for(int i=0;i<width;i++)
                {
                  pixels[rowPointer] = (row[at++]&0xff)<<16;
                  pixels[rowPointer] |= (row[at++]&0xff)<<8;
                  pixels[rowPointer++] |= row[at++]&0xff;
                }
                break;
                
              case colorTypeGrayAlpha:
                for(int i = 0;i < width;i++)
                {
                  int gray = row[at++]&0xff;
                  int alpha_value = row[at++]&0xff;
                  pixels[rowPointer] = (alpha_value<<24) | (gray<<16) | (gray<<8) | (gray);
                  alpha[rowPointer++] = alpha_value;
                }
                break;
                
              case colorTypeGray:
                for(int i=0;i<width;i++)
                {
                  int gray = row[at++]&0xff;
                  pixels[rowPointer++] = (gray<<16) | (gray<<8) | (gray);
                }
                break;
                
              // The OR operations rely on the newly allocated pixels array being zero; an index
              // past the palette, or a missing palette, stops decoding.
              case colorTypeIndexed:
                for(int i = 0;i<width;i++)
                {
                  int index = row[at++]&0xff;
                  if(palette == null || index >= palette.length)
                    throw new IOException(decodeString(""));
                  pixels[rowPointer] |= (palette[index][0]&0xff)<<16;
                  pixels[rowPointer] |= (palette[index][1]&0xff)<<8;
                  pixels[rowPointer] |= (palette[index][2]&0xff);
                  if(hasAlpha)
                  {
                    // 255 unless a transparency chunk lowered it.
                    int ial = (palette[index][3]&0xff);
                    alpha[rowPointer] = ial;
                    pixels[rowPointer] |= ial<<24;
                  }
                  rowPointer++;
                }
                break;
            }
          }
          break;
        }
      // Returning false here bypasses the common CRC skip below and ends gid's loop.
      case endType:
        stream.skip(4);
        return false;
        
      // Unknown chunks are skipped whole by their length.
      default:
        stream.skip(length);
        break;
    }
    stream.skip(4);
    return true;
  }
  
  /**
   * Picks whichever of left a, up b and upper-left c is closest to a+b-c, preferring a, then b, on
   * ties; e.g. a=10, b=20, c=15 gives p=15 and distances 5, 5 and 0, so c is returned.
   */
  private int paeth(int a, int b, int c)
  {
    int p = a + b - c;
    int pa = p - a;
    int pb = p - b;
    int pc = p - c;
    if(pa < 0) pa = -pa;
    if(pb < 0) pb = -pb;
    if(pc < 0) pc = -pc;
    
    if(pa <= pb && pa <= pc) return a;
    if(pb <= pc) return b;
    return c;
  }
  
  /**
   * XORs each character with a key that repeats every five positions, so applying it twice gives
   * back the input.
   */
  private static String decodeString(String from) {
      char[] theChars = from.toCharArray();
      int len = theChars.length;
      for (int i = 0; i < len; i++) {
          theChars[i] = (char)(theChars[i] ^ (i%5 == 0 ? 112 : i%5 == 1 ? 53 : i%5 == 2 ? 2 : i%5 == 3 ? 3 : 119));
      }
      return new String(theChars);
    }

}
