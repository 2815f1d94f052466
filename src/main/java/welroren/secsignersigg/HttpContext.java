package welroren.secsignersigg;

import java.util.ArrayList;

/**
 Options that apply to all HTTP requests made with this context.
*/
public class HttpContext
{
  private ArrayList<Object> options = new ArrayList<Object>();

  public void addOption(Object option)
  {
    options.add(option);
  }

  /**
   @return The first option of the given type, or null.
  */
  <T> T getOption(Class<T> type)
  {
    // The first match wins: of two options of one type, the one added earlier is used.
    for (Object option : options)
      if (type.isInstance(option))
        return type.cast(option);
    return null;
  }
}
