package com.intellij.rml.dfa.relations;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.symtable.SymbolTable;

/**
 * A set of tuples of ints, one per column. Operations return new relations and leave their inputs
 * usable; kill releases a relation that is no longer needed.
 */
public interface IRelation {
    /**
     * The column types, the same array as getDomainTypes.
     */
    DomainType[] getDomains();

    DomainType[] getDomainTypes();

    DomainType getDomainType(int i);

    /**
     * A new relation: this one plus the tuple.
     */
    IRelation addTuple(int[] tuple);

    /**
     * A new relation: the tuples of both.
     */
    IRelation unite(IRelation relation, Cancellation cancellation);

    void kill();

    /**
     * Every tuple as attributes: values of integer domains as their decimal text, the others as
     * the symbol table numbered them.
     */
    Attribute[][] getAttributes(SymbolTable symbolTable);

    long getNumOfTuples();

    long getNumOfBDDNodes();
}
