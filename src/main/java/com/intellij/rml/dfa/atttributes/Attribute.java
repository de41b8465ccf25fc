package com.intellij.rml.dfa.atttributes;

/**
 * A symbolic value of a relation column, known by its key.
 */
public class Attribute {
    private final String key;

    public Attribute(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * The text with the attribute's location. No attribute here has a location, so it is the key.
     */
    public String withLocation() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
