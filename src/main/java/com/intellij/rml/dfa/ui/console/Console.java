/*
 * Output sink for plain text and for attributes; printAttribute returns the width it reports
 * having written, which callers use to pad table columns.
 */
package com.intellij.rml.dfa.ui.console;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface Console {
    void print(String value);

    void println();

    void println(String value);

    int printAttribute(Attribute attribute, DomainType domainType, @Nullable List<Integer> dependencies);

    String getContent();
}
