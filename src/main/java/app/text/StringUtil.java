package app.text;

public final class StringUtil {

    /**
     * Puts padding in front of text; ("0", "101") gives "0101".
     */
    public static String pad(String padding, String text) {
        StringBuilder sb = new StringBuilder();
        sb.append(padding);
        sb.append(text);
        return sb.toString();
    }
}
