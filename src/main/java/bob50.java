/*
 * Animates a number from startValue to endValue, with progress (m.ft - startTime)/duration shaped
 * by an easing curve. Each value is sent with createNumberEv(value,1) and, when stepping, each
 * integer crossed is sent with createNumberEv(i,2). Incoming event types 1 and 2 start it once or
 * looping, 7 pauses, 3 stops, 8 flips direction, and 4 to 6 take a new start, end or duration from
 * a bob10 sender. A startTime of 0 means not playing and a pausedAt of 0 means not paused.
 */
import java.awt.Event;
import java.io.DataInputStream;

public class bob50 extends bob
{
  private double duration;
  private double startTime;
  private double startValue;
  private double endValue;
  private boolean loop;
  private double lastValue;
  /**
   * m.ft at the moment of pausing; resuming shifts startTime forward by the paused span.
   */
  private long pausedAt;  
  private int easeType;
  private boolean mirrored;
  private boolean reversed;
  /**
   * 0 leaves system events off in i; on the id-1 system event, 1 plays once and any higher value
   * loops.
   */
  private int mode;
  private boolean stepping;
  
  public void i()
  {
    if(mode >= 1)
      enableSysEv(1);
  }
  
  public void handleSysEv(Event ev)
  { 
    if(ev.id == 1)
    {
      if(mode == 1)
        setPlaying(false);
      else
        setPlaying(true);
    }
    else if(pausedAt == 0)
      updateValue((m.ft-startTime)/duration);
  }
  
  /**
   * Maps progress to a value between startValue and endValue. Type 2 is a quarter sine, 3 a sine
   * hump that returns to start, 4 ease in and out, 5 a linear triangle, 6 a damped oscillation
   * around the midpoint, and any other type linear. reversed flips the input and mirrored flips
   * the output. Example: start 0, end 100, type 5, progress 0.75 gives 2 - 1.5 = 0.5, so 50.
   */
  private double easing(final double time)
  {
    final double elapsed;
    
    if(reversed)
      elapsed = 1-time;
    else
      elapsed = time;
    
    double amount = elapsed;
    
    switch(easeType)
    {
      case 2:
        amount = Math.sin(Math.PI * elapsed / 2);
        break;
        
      case 3:
        amount = Math.sin(Math.PI * elapsed);
        break;
        
      case 4:
        amount = (Math.sin(Math.PI * elapsed - Math.PI / 2)+1) / 2;
        break;
        
      case 5:
        amount = elapsed < 0.5f ? elapsed * 2 
            : 2 - elapsed * 2;
        break;
        
      case 6:
        amount = Math.sin(Math.PI * elapsed * 6) *
          Math.exp(-2*elapsed) * 0.587 + 0.5;
        break;
    }
    
    if(mirrored)
      amount = 1-amount;
    
    return (endValue-startValue)*amount+startValue;
  }
  
  public void rd(DataInputStream dis)
  {
    try
    {
      stepping = dis.readBoolean();
      duration = dis.readDouble();
      lastValue = startValue = dis.readDouble();
      endValue = dis.readDouble();
      easeType = dis.readInt();
      mirrored = dis.readBoolean();
      reversed = dis.readBoolean();
      mode = dis.readShort();
    }
    catch(Exception ex)
    {
    }
  }
  
  /**
   * Emits each integer in [start,end) when rising, or from floor(start) down to end inclusive when
   * falling; spans over 10000 emit nothing. Example: 2.3 to 5.0 emits 3 and 4.
   */
  private void emitIntegerSteps(double start, double end)
  {
    if(Math.abs(start-end) > 10000)
      return;
    if(start <= end)
    {
      for(double i=Math.ceil(start);i<end;i++)
        createNumberEv(i,2);
      return;
    }
    for(double i=Math.floor(start);i>=end;i--)
      createNumberEv(i,2);
    
  }
  
  /**
   * When looping and the wrapped value lies behind lastValue, the end value is emitted first and
   * lastValue is reset so integer steps restart at the beginning. Without a loop, progress is
   * clamped to 1, playback is cleared and event 3 follows the final value.
   */
  private void updateValue(double amount)
  {
    boolean stop = false;
    
    if(amount > 1)
    {
      if(loop)
      {
        amount = amount % 1;
      
        if(startValue < endValue && 
          amount * ( endValue - startValue ) + startValue < lastValue)
        {
          updateValue(1);
          lastValue = startValue;
        }
        else if(startValue > endValue && 
           amount * ( endValue - startValue ) + startValue > lastValue)
        {
          updateValue(1);
          lastValue = startValue;
        }
      }
      else
      { 
        amount = 1;
        startTime = 0;
        pausedAt = 0;
        stop = true;
        disableSysEv(0);
      }
    }
    
    double value = easing(amount);
    
    createNumberEv(value,1);
    if(stepping)
      emitIntegerSteps(lastValue,value);
    
    lastValue = value;
      
    if(stop)
      createEv(null,3);
  }
  
  /**
   * A paused animation resumes and keeps its old loop flag; otherwise playback restarts, and the
   * start value is emitted at once.
   */
  private void setPlaying(boolean loop)
  {
    if(pausedAt > 0)
    {
      startTime += (m.ft - pausedAt);
      pausedAt = 0;
    }
    else
    {
      this.loop = loop;
      startTime = m.ft;
      lastValue = startValue;
      updateValue(0);
      enableSysEv(0);
    }
  }
  
  public void handleEv(bob from, int type)
  {
    if(type == 1)
    {
      // Ignored while already running and unpaused.
      if(startTime != 0 && pausedAt == 0)
        return;
      setPlaying(false);
    }
    else if(type == 2)
    {
      if(startTime != 0 && pausedAt == 0)
        return;
      setPlaying(true);
    }
    else if(type == 3)
    {
      disableSysEv(0);
      pausedAt = 0;
      startTime = 0;
    }
    else if(type == 4)
    {
      // Assumes the sender is a bob10; lastValue follows so stepping does not count from the old
      // start.
      lastValue = startValue = ( (bob10)from).value;
    }
    else if(type == 5)
      endValue = ( (bob10)from).value;
    else if(type == 6)
      duration = ( (bob10)from).value*1000;
    else if(type == 7)
    {
      if(startTime != 0 && pausedAt == 0)
        pausedAt = m.ft;
    }
    else if(type == 8)
    {
      // Moves startTime so elapsed becomes duration minus elapsed-in-cycle, and the value does not
      // jump; e.g. duration 1000, 300 elapsed becomes 700, and the flipped input 1 - 0.7 is still
      // 0.3.
      reversed = !reversed;
      if(startTime != 0)
      {
        double toNext = startTime+duration-
                          ((m.ft - startTime) % duration);
        startTime -= toNext-m.ft;
      }
    }
  }
}
