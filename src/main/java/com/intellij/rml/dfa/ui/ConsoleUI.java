package com.intellij.rml.dfa.ui;

/**
 * The UICallback of a program without a window: messages go to standard error, and none is modal.
 */
public class ConsoleUI implements UICallback {

    @Override
    public void showError(String message, boolean modal) {
        System.err.println(message);
    }

    @Override
    public void showError(String message, Throwable cause, boolean modal) {
        System.err.println(message + ": " + cause); //$NON-NLS-1$
    }
}
