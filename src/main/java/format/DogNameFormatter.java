package format;

/**
 * Default names for new devices: the prefix followed by the number ("Dog_", 3 gives "Dog_3").
 */
public final class DogNameFormatter {

    public static String format(String prefix, int number) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(number);
        return sb.toString();
    }
}
