package unnamed;

/**
 * The app's settings, loaded by AppCanvas from the settings resource.
 */
public class Config {
    public static ResourceTable settings;

    public static int getFlag(int id) {
        // Returns 0 for an absent id; a value that is not a number throws NumberFormatException.
        String value = settings.find((short) id);
        if (value == null) {
            return 0;
        }
        return Integer.parseInt(value.trim());
    }
}
