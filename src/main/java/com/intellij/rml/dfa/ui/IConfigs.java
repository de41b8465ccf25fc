package com.intellij.rml.dfa.ui;

/**
 * The settings that a UI keeps for the analysis, handed to UIInstancesProvider.setConfigs.
 */
public interface IConfigs {
}
