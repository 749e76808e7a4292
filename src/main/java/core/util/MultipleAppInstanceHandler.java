package core.util;

/**
 * Decides what happens when another instance of the application is already running.
 */
public interface MultipleAppInstanceHandler {
    /**
     * @return true if this instance may run beside the instances already running.
     */
    boolean checkIfMultipleInstancesShouldBeAllowed();
}
