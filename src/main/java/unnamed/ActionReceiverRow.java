package unnamed;

/**
 * A receiver row from the database, with the label of its app as title.
 */
public class ActionReceiverRow extends ReceiverInfo {
    public String title;
}
