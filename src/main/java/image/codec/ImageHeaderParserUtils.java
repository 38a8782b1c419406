/*
 * Asks each ImageHeaderParser, in list order, to read an image stream's orientation or type, and
 * returns the first definite answer. Both methods wrap a stream that lacks mark support in a
 * RecyclableBufferedInputStream. They mark it once and reset it after every parser, so each parser
 * starts from the same byte.
 */
package image.codec;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import static com.bumptech.glide.load.ImageHeaderParser.ImageType.UNKNOWN;

public final class ImageHeaderParserUtils {
  
  /**
   * This is the mark read limit, 5 * 1024 * 1024 = 5,242,880 bytes, that a parser may read before
   * reset is called.
   */
  private static final int MARK_POSITION = 5 * 1024 * 1024;

  // Returns -1 when no parser can read the orientation.
  public static int getOrientation(List<ImageHeaderParser> parsers, InputStream is,
      ArrayPool byteArrayPool) throws IOException {
    if (is == null) {
      return -1;
    }

    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    is.mark(MARK_POSITION);

    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      int orientation;
      try {
        orientation = parser.getOrientation(is, byteArrayPool);
      } finally {
        // Reset runs in finally so the stream is rewound even when a parser throws. That exception
        // still propagates, and no later parser is tried.
        is.reset();
      }
      // -1 means this parser found no orientation. The first other value is returned, so earlier
      // parsers in the list take priority.
      if (orientation != -1) {
        return orientation;
      }
    }
    return -1;
  }

  public static ImageType getType(List<ImageHeaderParser> parsers, InputStream is,
      ArrayPool byteArrayPool) throws IOException {
    // A null stream returns UNKNOWN without consulting any parser. An empty parser list also ends
    // with UNKNOWN.
    if (is == null) {
      return UNKNOWN;
    }

    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    is.mark(MARK_POSITION);

    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      ImageType type;
      try {
        type = parser.getType(is);
      } finally {
        is.reset();
      }
      if (type != UNKNOWN) {
        return type;
      }
    }

    return UNKNOWN;
  }
}
