package com.intellij.rml.dfa.summaries;

/**
 * An unchecked error in the use of the analysis' own structures, such as a tuple of the wrong
 * length.
 */
public class DFAInternalException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DFAInternalException(String message) {
        super(message);
    }
}
