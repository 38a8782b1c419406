/*
 * Decoder contract: handles reports whether a source can be decoded under the given Options, and
 * decode produces a Resource for the requested width and height.
 */
package image.codec;

import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

/**
 * An interface for decoding resources.
 */
public interface ResourceDecoder<T, Z> {
  public boolean handles(T source, Options options) throws IOException;
  public Resource<Z> decode(T source, int width, int height, Options options) throws IOException;
}
