package unnamed;

/**
 * A service row: running while the system reports it, flagged when an Intent Firewall rule holds
 * it.
 */
public class ComponentItem extends AppEntry {
    public boolean running;
    public boolean flagged;
}
