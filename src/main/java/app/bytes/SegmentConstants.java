/*
 * One shared Segment, size 512 and value 9, whose fields stay mutable.
 */
package app.bytes;

public interface SegmentConstants {

    static Segment DEFAULT_SEGMENT = new Segment(512, (short) 9);

}
