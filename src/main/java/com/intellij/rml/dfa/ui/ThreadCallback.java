package com.intellij.rml.dfa.ui;

import com.intellij.rml.dfa.Cancellation;

/**
 * Handed in by the caller of a long operation: receives its progress and may cancel it.
 */
public interface ThreadCallback extends Cancellation {
    /**
     * done of total steps are finished; text tells what the next one does.
     */
    void informProgress(int done, int total, String text);
}
