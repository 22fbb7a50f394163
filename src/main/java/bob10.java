// Carries a number from one object to another (see bob.createNumberEv).
public class bob10 extends bob
{
  public double value;
}
