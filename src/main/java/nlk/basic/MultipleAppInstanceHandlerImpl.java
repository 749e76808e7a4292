/*
 * Handler that refuses every additional running instance.
 */
package nlk.basic;

import core.util.MultipleAppInstanceHandler;

/**
 * Default handler: only one instance of the application is allowed to run.
 */
public class MultipleAppInstanceHandlerImpl implements MultipleAppInstanceHandler {
    /**
     * @return false, so a later instance closes down.
     */
    public boolean checkIfMultipleInstancesShouldBeAllowed() {
        // Constant answer; no instance count is consulted.
        return false;
    }
}
