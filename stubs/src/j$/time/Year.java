// Stand-in for j$.time.Year (Android desugaring's name for java.time.Year): hands on to java.time.Year.
package j$.time;

public final class Year {
    private final java.time.Year year;

    private Year(java.time.Year year) {
        this.year = year;
    }

    public static Year now() {
        return new Year(java.time.Year.now());
    }

    public int getValue() {
        return year.getValue();
    }
}
