package image.codec;

import d1.Resource;

/**
 * An interface for encoding resources to a file.
 *
 * @param <T> The type of the data contained by this resource.
 */
public interface ResourceEncoder<T> extends FileEncoder<Resource<T>> {
  /**
   * Picks how the resource is encoded, based on the given options.
   */
  EncodeStrategy getEncodeStrategy(Options options);
}
