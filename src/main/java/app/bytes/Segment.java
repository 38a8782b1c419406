/*
 * Small record of a size and a short value, tagged by which constructor made it; lastIndex divides
 * size by four.
 */
package app.bytes;

import format.DogNameFormatter;

public class Segment {

    // 0: created with a size and value, 1: created from an offset
    public final int kind;

    public int size;

    public short value;

    public Segment(int size, short value) {
        kind = 0;
        this.size = size;
        this.value = value;
    }

    /**
     * Integer division: size 512 gives 127, and any size from 0 to 3 gives -1.
     */
    public int lastIndex() {
        return (this.size / 4 - 1);
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1:
                return String.valueOf(value);
            default:
                return super.toString();
        }
    }

    /**
     * Rejects negative sizes; value keeps its default 0, which toString prints for this kind.
     */
    public Segment(int size) {
        kind = 1;
        if (size < 0) {
            throw new ArrayIndexOutOfBoundsException(DogNameFormatter.format("Illegal offset: ", size));
        }
        this.size = size;
    }

}
