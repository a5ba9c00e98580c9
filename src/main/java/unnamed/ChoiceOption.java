package unnamed;

/**
 * One option of a combo box or of the picker: the label shown, the value it stands for, and
 * whether a separator line follows it.
 */
public class ChoiceOption {
    public String label;
    /**
     * Holds the locale code in the picker; chooseLocale reads it back.
     */
    public String value;
    public boolean separator;

    public ChoiceOption(String label, String value, boolean separator) {
        this.label = label;
        this.value = value;
        this.separator = separator;
    }
}
