package com.intellij.rml.dfa.domains;

import java.util.HashMap;
import java.util.Map;

/**
 * The domain types known by name. A caller registers them here before a dump is read or visitors
 * run; registering a name again replaces the earlier type.
 */
public class DomainTypeManager {
    private final Map<String, DomainType> types = new HashMap<String, DomainType>();

    public void addDomainType(DomainType type) {
        types.put(type.getName(), type);
    }

    /**
     * Returns null for a name that was never registered.
     */
    public DomainType getDomainType(String name) {
        return types.get(name);
    }
}
