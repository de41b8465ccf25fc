package com.intellij.rml.dfa.relations;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.domains.DomainType;

public interface IRelationsManager {
    IRelation makeEmptyRelation(DomainType[] types);

    /**
     * A new relation holding rel's tuples less sub's, plus add's.
     */
    IRelation makeSubIncrementalRelation(IRelation rel, IRelation add, IRelation sub, Cancellation cancellation);
}
