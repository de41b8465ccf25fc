/*
 * Sends console output straight to standard output instead of buffering it.
 */
package com.intellij.rml.dfa.ui.console;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Writes all output to standard output and keeps none, so getContent is always empty.
 */
public class SystemConsole implements Console {

    @Override
    public void print(String value) {
        System.out.print(value);
    }

    @Override
    public void println() {
        System.out.println();
    }

    @Override
    public void println(String value) {
        System.out.println(value);
    }

    @Override
    public int printAttribute(Attribute attribute, DomainType domainType, @Nullable List<Integer> dependencies) {
        // The returned width is the printed length, e.g. 4 for key "main"; domainType and
        // dependencies do not change the output.
        String text = attribute.toString();
        System.out.print(text);
        return text.length();
    }

    @Override
    public String getContent() {
        return "";
    }
}
