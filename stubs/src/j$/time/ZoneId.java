// Stand-in for j$.time.ZoneId (Android desugaring's name for java.time.ZoneId): hands on to java.time.ZoneId.
package j$.time;

public final class ZoneId {
    private final java.time.ZoneId zoneId;

    private ZoneId(java.time.ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    public static ZoneId systemDefault() {
        return new ZoneId(java.time.ZoneId.systemDefault());
    }

    public String getId() {
        return zoneId.getId();
    }
}
