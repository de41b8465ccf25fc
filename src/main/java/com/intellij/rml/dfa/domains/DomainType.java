package com.intellij.rml.dfa.domains;

/**
 * A kind of value that a relation column holds. Values of an integer type are stored as the
 * numbers themselves; values of other types are numbered by the symbol table.
 */
public class DomainType {
    private final String name;
    private final boolean integerType;
    private final boolean contextType;
    private final int fixedBitLength;

    /**
     * fixedBitLength matters only for a context type: tables print its column at least that wide.
     */
    public DomainType(String name, boolean integerType, boolean contextType, int fixedBitLength) {
        this.name = name;
        this.integerType = integerType;
        this.contextType = contextType;
        this.fixedBitLength = fixedBitLength;
    }

    public String getName() {
        return name;
    }

    public boolean isIntegerType() {
        return integerType;
    }

    public boolean isContextType() {
        return contextType;
    }

    public int getFixedBitLength() {
        return fixedBitLength;
    }
}
