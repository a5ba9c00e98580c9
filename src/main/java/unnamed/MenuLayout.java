package unnamed;

/**
 * The picker's visible rows and row height, set by AppCanvas.
 */
public class MenuLayout {
    /**
     * AppCanvas sets this to 4; the picker is built with this row count.
     */
    public static int rows;
    public static int rowHeight;
}
