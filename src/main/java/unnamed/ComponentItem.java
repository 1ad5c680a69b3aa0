package unnamed;

/**
 * A service row: running while the system reports it.
 */
public class ComponentItem extends AppEntry {
    public boolean running;
}
