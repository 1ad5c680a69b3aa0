package unnamed;

/**
 * The type of the ad helpers MainActivity loads by name; none is built in, so no ad code runs.
 */
public interface AdHelper {
}
