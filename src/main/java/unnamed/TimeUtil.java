package unnamed;

/**
 * The time format and time zone that prefill the two fields of the time settings form.
 */
public class TimeUtil {
    public static final String FIELD_TYPE = "12-hour";
    public static final String FIELD_VALUE = "GMT";
}
