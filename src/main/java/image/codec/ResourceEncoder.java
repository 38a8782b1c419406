package image.codec;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.engine.Resource;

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
