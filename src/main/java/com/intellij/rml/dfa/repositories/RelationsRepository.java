package com.intellij.rml.dfa.repositories;

import com.intellij.rml.dfa.relations.IRelation;

import java.util.HashMap;
import java.util.Map;

/**
 * The relations of an analysis, by name. Adding under a name already held replaces the relation.
 */
public class RelationsRepository {
    private final Map<String, IRelation> relations = new HashMap<String, IRelation>();

    public void addRelation(String name, IRelation relation) {
        relations.put(name, relation);
    }

    /**
     * Returns null for a name that was never added.
     */
    public IRelation getRelation(String name) {
        return relations.get(name);
    }
}
