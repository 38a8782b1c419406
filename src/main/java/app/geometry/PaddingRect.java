/*
 * Margins subclass with no added state; its four insets pass straight to the base constructor.
 */
package app.geometry;

public final class PaddingRect extends Margins {
    public PaddingRect(int left, int top, int right, int bottom) {
        super(left, top, right, bottom);
    }
}
