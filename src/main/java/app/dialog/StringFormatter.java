/*
 * Appends a formatted pattern and then a raw value to the caller's builder, returning the
 * builder's entire text.
 */
package app.dialog;

public final class StringFormatter {

  public static String format(final String basePattern, final Object[] args,
                              final StringBuilder sb, final String value) {
    sb.append(String.format(basePattern, args));
    sb.append(value);
    return sb.toString();
  }
}
