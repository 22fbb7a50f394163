/*
 * Exposes only the next remaining bytes of an underlying stream, copying them one byte at a time,
 * so an inflater reading PNG image data stops at the end of the current chunk. The owner can raise
 * remaining to carry on into the next chunk.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class IdatIs extends InputStream
{
  private InputStream source;
  int remaining;
  
  public IdatIs(InputStream stream, int remaining)
  {
    source = stream;
    this.remaining = remaining;
  }
  
  public int available()
  {
    // Returns -1, not 0, once exhausted; PngImg tests for exactly -1 to decide when to look for
    // another data chunk.
    return remaining == 0 ? -1 : remaining;
  }
  
  public int read() throws IOException
  {
    byte[] b = new byte[1];
    return read(b, 0, 1) < 0 ? -1 : b[0] & 255;
  }
  
  public int read(byte[] buffer) throws IOException
  {
    return read(buffer, 0, buffer.length);
  }
  
  public int read(byte[] buffer, int start, int limit_amount) throws IOException
  {
    int amount = Math.min(buffer.length - start, remaining);
    if (amount <= 0)
    {
      remaining = 0;
      return -1;
    }
    for (int i = start; i < start + amount; i++)
    {
      int b = source.read();
      if (b < 0)
        throw new EOFException();
      buffer[i] = (byte)b;
    }
    remaining -= amount;
    return amount;
  }
}
