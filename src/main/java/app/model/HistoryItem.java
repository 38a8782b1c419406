package app.model;

/**
 * One recorded hunt (a HUNTING row) in the history list. Times are unix seconds; timeZone is the
 * gmtOffset stored with the hunt and competitionType its huntingMode (0 none, 1 T/O, 2 UKC).
 */
public class HistoryItem {
    public int id;
    public String title;
    public double timestamp;
    public double endTime;
    public String thumbnailUrl;
    public int timeZone;
    public int competitionType;

    public HistoryItem(int id, String title, double timestamp, double endTime, String thumbnailUrl, int timeZone, int competitionType) {
        this.id = id;
        this.title = title;
        this.timestamp = timestamp;
        this.endTime = endTime;
        this.thumbnailUrl = thumbnailUrl;
        this.timeZone = timeZone;
        this.competitionType = competitionType;
    }
}
