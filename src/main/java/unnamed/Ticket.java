package unnamed;

/**
 * A contact group, offered in the group combo of the contact forms.
 */
public class Ticket {
    public String name;
    public int id;
}
