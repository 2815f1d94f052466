package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 A value that can be written in its DER encoding.
*/
public interface Encodable
{
  /**
   * Writes the complete encoding, tag and length included, to os.
   */
  void encode(OutputStream os) throws IOException;
}
