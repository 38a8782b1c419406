package image.codec;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * An interface for uniquely identifying an object.
 */
public interface Key {

  /**
   * Charset used to turn option key strings into digest bytes.
   */
  public static final Charset CHARSET = Charset.forName("UTF-8");

 
  void update(MessageDigest messageDigest);

  @Override
  boolean equals(Object o);

  @Override
  int hashCode();
}
