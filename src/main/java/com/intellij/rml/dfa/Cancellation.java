package com.intellij.rml.dfa;

/**
 * Handed in by the caller of a long operation, which calls checkCancelled at its safe points.
 */
public interface Cancellation {
    /**
     * Returns normally while the operation may go on, and throws an unchecked exception once it is
     * cancelled.
     */
    void checkCancelled();
}
