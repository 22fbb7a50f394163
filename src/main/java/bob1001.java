/*
 * Reads an active flag in rd; when it is set, i calls enableSysEv(1). Every system event or
 * incoming event is answered with createEv(this, 1).
 */
import java.awt.Event;
import java.io.DataInputStream;

public class bob1001 extends bob
{
  boolean active;
  
  public void i()
  {
    if(active)
      enableSysEv(1);
  }
  
  public void handleSysEv(Event ev)
  {
    createEv(this,1);
  }
  
  public void handleEv(bob from, int type)
  {
    createEv(this,1);
  }
  
  public void rd(DataInputStream dis)
  {
    try
    {
      active = dis.readBoolean();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
