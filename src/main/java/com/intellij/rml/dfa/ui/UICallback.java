package com.intellij.rml.dfa.ui;

/**
 * How the library tells the user of errors and warnings.
 */
public interface UICallback {
    /**
     * When modal, a UI that has windows waits until the user has seen the message.
     */
    void showError(String message, boolean modal);

    void showError(String message, Throwable cause, boolean modal);
}
