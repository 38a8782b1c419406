/*
 * Concatenates a prefix, a decimal integer and a suffix; ("id_", 7, ".png") gives "id_7.png".
 */
package app.audio;

public final class TextJoiner {

    public static String join(String prefix, int id, String suffix) {
        final StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(id);
        sb.append(suffix);
        return sb.toString();
    }
}
