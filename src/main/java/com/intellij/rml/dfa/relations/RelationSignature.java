/*
 * Names a relation and fixes the domain type of each column. The types array is stored and
 * returned as given, so callers share it.
 */
package com.intellij.rml.dfa.relations;

import com.intellij.rml.dfa.domains.DomainType;

/**
 * A relation's name and the domain type of each of its columns.
 */
public class RelationSignature {
    /**
     * One shared zero-length array.
     */
    public static final RelationSignature[] EMPTY_ARRAY = new RelationSignature[0];

    private final String name;
    private final DomainType[] types;

    public RelationSignature(String name, DomainType[] types) {
        this.name = name;
        this.types = types;
    }

    public String getName() {
        return name;
    }

    public DomainType[] getTypes() {
        return types;
    }

    public DomainType getType(int i) {
        return types[i];
    }
}
