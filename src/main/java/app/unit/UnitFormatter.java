package app.unit;

public final class UnitFormatter {

    /**
     * Appends the value and then the unit to sb; (sb, 30, " m") gives "30 m" for an empty sb.
     */
    public static String format(StringBuilder sb, int value, String unit) {
        sb.append(value);
        sb.append(unit);
        return sb.toString();
    }
}
