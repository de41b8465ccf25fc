package com.intellij.rml.dfa.ui;

/**
 * How the library tells the user of errors and warnings.
 */
public interface UICallback {
    /**
     * modal asks a UI that can to hold the user until the message is seen.
     */
    void showError(String message, boolean modal);

    void showError(String message, Throwable cause, boolean modal);
}
