package app.model;

public class StatusFlags{
    /**
     * A tile rectangle as AppUtils.getTileBounds builds it. Its callers read the tile x range as
     * top..left and the y range as bottom..right, both inclusive.
     */
    public StatusFlags(int six, int five, int two, int one, int zero) {
        this.left = two;
        this.top = five;
        this.bottom = zero;
        this.right = one;
    }

    public int top, left, bottom, right;
}
