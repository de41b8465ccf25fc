/*
 * Holds the console, relations console and UI callback that the rest of the program shares; they
 * are fixed in a constructor and afterwards only read through getters. The relations console
 * always wraps the same console this provider exposes, so table output and plain output end up in
 * one sink. Configs is the only mutable part and stays null until setConfigs is called.
 */
package com.intellij.rml.dfa.ui;

import com.intellij.rml.dfa.ui.console.Console;
import com.intellij.rml.dfa.ui.console.RelationsConsole;
import com.intellij.rml.dfa.ui.console.SystemConsole;

public class UIInstancesProvider {

    private final UICallback uiCallback;
    private final Console console;
    private final RelationsConsole relationsConsole;
    private IConfigs configs;

    public UIInstancesProvider() {
        console = new SystemConsole();
        relationsConsole = new RelationsConsole(console);
        uiCallback = new ConsoleUI();

    }
    
    /**
     * Lets a caller supply its own sink and callback, for example a StringConsole to capture
     * output.
     */
    public UIInstancesProvider(Console console, UICallback uiCallback) {
        this.console = console;
        this.uiCallback = uiCallback;
        relationsConsole = new RelationsConsole(console);
    }

    public Console getConsole() {
        return console;
    }

    public UICallback getUICallback() {
        return uiCallback;
    }

    public RelationsConsole getRelationsConsole() {
        return relationsConsole;
    }

    public IConfigs getConfigs() {
        return configs;
    }

    public void setConfigs(IConfigs configs) {
        this.configs = configs;
    }
    
}
