/*
 * Appends a locale-formatted string plus the suffix to sb, then returns all of sb's text,
 * including earlier contents.
 */
package app.map;

import java.util.Locale;

public final class FormatUtil {

    public static String format(Locale locale, String template, Object[] args,
                                StringBuilder sb, String suffix) {
        sb.append(String.format(locale, template, args)).append(suffix);
        return sb.toString();
    }
}
