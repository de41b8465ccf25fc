/*
 * A Console that discards everything it is given.
 */
package com.intellij.rml.dfa.ui.console;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class EmptyConsole implements Console {

    @Override
    public void print(String value) {

    }

    @Override
    public void println() {

    }

    @Override
    public void println(String value) {

    }

    @Override
    public int printAttribute(Attribute attribute, DomainType domainType,
            @Nullable List<Integer> dependencies) {
        // Reporting zero width makes RelationsConsole pad every field to its full column width.
        return 0;
    }

    @Override
    public String getContent() {
        // Always empty, since nothing is stored.
        return "";
    }

}
