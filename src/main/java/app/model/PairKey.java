/*
 * Row and column pair with spare count, index and tag fields; getKey joins row and column, so 3
 * and 7 give "3-7".
 */
package app.model;

public class PairKey{
    public PairKey(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public String getKey() {
        return String.valueOf(this.row) + "-" + String.valueOf(this.column);
    }

    public int row, column, count, index;
    public String tag;
}
