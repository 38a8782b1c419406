package app.xml;

public final class XmlBuilder {

    /**
     * A builder holding text followed by separator, ready for the next item to be appended.
     */
    public static StringBuilder withSeparator(String text, String separator) {
        StringBuilder sb = new StringBuilder();
        sb.append(text);
        sb.append(separator);
        return sb;
    }
}
