/*
 * Registers a relation signature and returns a handle for filling that relation with tuples.
 */
package com.intellij.rml.dfa.relations.dump;

import com.intellij.rml.dfa.relations.RelationSignature;

public interface Dump {
    public RelationHandle addRelation(RelationSignature sign) ; 
}
