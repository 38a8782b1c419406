/*
 * IOException subtype for a failed HTTP request, built from a message or from a status code.
 */
package image.codec;

import format.DogNameFormatter;

import java.io.IOException;

public final class HttpException extends IOException {

  public HttpException(String message) {
    super(message, null);
  }

  public HttpException(int statusCode) {
    // The message is produced by DogNameFormatter.format from the fixed text and the status code.
    super(DogNameFormatter.format("Http request failed with status code: ", statusCode), null);
  }

  public HttpException(String message, int result) {
    super(message, null);
  }

}
