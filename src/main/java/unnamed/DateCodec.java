package unnamed;

public class DateCodec {
    /**
     * Seconds since 1970 to milliseconds.
     */
    public static long decode(int seconds) {
        // The long literal makes the product 64-bit; in int it would overflow after about 24.8
        // days.
        return seconds * 1000L;
    }
}
