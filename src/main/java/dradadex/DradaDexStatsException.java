package dradadex;

/**
 * Thrown when a statistic cannot be read or written. Error code 1 means there
 * is no such statistic, 2 that the statistic is read-only.
 */
public class DradaDexStatsException extends Exception {

    public DradaDexStatsException(String statName, int errorCode) {
        super("Statistic " + statName + " failed with error code " + errorCode);
    }
}
