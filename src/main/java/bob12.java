// Carries a text from one object to another.
public class bob12 extends bob
{
  public String value;
}
