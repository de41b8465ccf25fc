package com.intellij.rml.dfa.atttributes;

import java.util.List;

/**
 * One row of a relation, one attribute per column.
 */
public class DFATuple {
    private final List<Attribute> attributes;

    public DFATuple(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }
}
