package unnamed;

/**
 * Whether the root shell granted the app what the services lists need, in this process.
 */
public final class ServiceState {
    private static final ServiceState INSTANCE = new ServiceState();
    private volatile boolean ready;

    public static ServiceState getInstance() {
        return INSTANCE;
    }

    public boolean isReady() {
        return ready;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }
}
