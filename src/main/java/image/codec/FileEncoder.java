/*
 * Contract for writing a value of type T into a File under the given Options, with encode
 * returning a boolean.
 */
package image.codec;

import java.io.File;

public interface FileEncoder<T> {

  boolean encode(T data, File file, Options options);
}
