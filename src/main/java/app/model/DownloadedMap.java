package app.model;

/**
 * One row of MAPDOWN_LIST: a downloaded offline map area. volume is its size in bytes, 0 while the
 * download is incomplete.
 */
public class DownloadedMap {
    public int idx;
    public String title;
    public int mapType;
    public double regDate;
    public long volume;
    public int startZoomLevel;
    public double sLatitude;
    public double sLongitude;
    public double eLatitude;
    public double eLongitude;
    public int timeZone;

    public DownloadedMap(int idx, String title, int mapType, double regDate, long volume, int startZoomLevel,
                         double sLatitude, double sLongitude, double eLatitude, double eLongitude, int timeZone) {
        this.idx = idx;
        this.title = title;
        this.mapType = mapType;
        this.regDate = regDate;
        this.volume = volume;
        this.startZoomLevel = startZoomLevel;
        this.sLatitude = sLatitude;
        this.sLongitude = sLongitude;
        this.eLatitude = eLatitude;
        this.eLongitude = eLongitude;
        this.timeZone = timeZone;
    }
}
