package unnamed;

/**
 * A broadcast action with the number of receivers that declare it and how many are disabled.
 */
public class ActionInfo {
    public String name;
    public int totalCount;
    public int disabledCount;
}
