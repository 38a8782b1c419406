package app.model;

public class PairKey{
    public PairKey(int first, int second) {
        this.first = first;
        this.second = second;
    }

    /**
     * (3, 7) gives "3-7"; count, index and tag play no part.
     */
    public String getKey() {
        return String.valueOf(this.first) + "-" + String.valueOf(this.second);
    }

    public int first, second, count, index;
    public String tag;
}
