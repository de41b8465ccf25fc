package com.intellij.rml.dfa.summaries;

/**
 * Thrown when a value is not held by the symbol table under the domain type it is asked for.
 */
public class WrongAttributeException extends Exception {
    private static final long serialVersionUID = 1L;

    public WrongAttributeException(String message) {
        super(message);
    }
}
