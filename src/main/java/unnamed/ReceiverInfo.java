package unnamed;

/**
 * A receiver read from its app's manifest. enabled is the manifest's default, selected the state
 * the system reports, actions its intent-filter actions one per line.
 */
public class ReceiverInfo extends AppEntry {
    public boolean selected;
    public String actions;
}
