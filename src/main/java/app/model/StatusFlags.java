package app.model;

public class StatusFlags{
    /**
     * Arguments bind by name, not position, because the fields are declared in a different order.
     */
    public StatusFlags(int six, int five, int two, int one, int zero) {
        this.two = two;
        this.five = five;
        this.zero = zero;
        this.one = one;
    }

    public int five, two, one, zero;
}
