/*
 * Looks up user-visible texts by key in one bundle, loaded when the class initializes; a missing
 * key makes getString throw MissingResourceException.
 */
package com.intellij.rml.dfa.ui;

import java.util.ResourceBundle;

/**
 * The user-visible texts, from messages.properties beside this class.
 */
public final class Messages {
    private static final String BUNDLE_NAME = "com.intellij.rml.dfa.ui.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        return RESOURCE_BUNDLE.getString(key);
    }
}
