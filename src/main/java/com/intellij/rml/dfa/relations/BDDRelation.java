/*
 * Wraps one referenced node of a shared BDDRelationsManager's BDD as an IRelation. Each update
 * builds a new node in the manager's bdd, references it and returns a new BDDRelation, and this
 * one's node stays referenced until kill. Reading back asks the manager to enumerate the node's
 * tuples and maps each column value to an Attribute.
 */
package com.intellij.rml.dfa.relations;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.symtable.SymbolTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A relation held as one referenced node of its manager's BDD.
 */
public class BDDRelation implements IRelation {
    private final BDDRelationsManager manager;
    private final DomainType[] types;
    /**
     * Package-private so that the manager can combine nodes directly; this object owns one
     * reference to it.
     */
    final int node;

    BDDRelation(BDDRelationsManager manager, DomainType[] types, int node) {
        this.manager = manager;
        this.types = types;
        this.node = node;
    }

    @Override
    public DomainType[] getDomains() {
        return types;
    }

    @Override
    public DomainType[] getDomainTypes() {
        return types;
    }

    @Override
    public DomainType getDomainType(int i) {
        return types[i];
    }

    @Override
    public IRelation addTuple(int[] tuple) {
        int tupleNode = manager.tupleNode(tuple);
        // The result is referenced before the temporary tuple node is dereferenced, so the merge
        // never works on a released node.
        int result = manager.bdd.ref(manager.bdd.or(node, tupleNode));
        manager.bdd.deref(tupleNode);
        return new BDDRelation(manager, types, result);
    }

    @Override
    public IRelation unite(IRelation relation, Cancellation cancellation) {
        if (cancellation != null) cancellation.checkCancelled();
        // The argument must be a BDDRelation of the same manager, or the cast throws; the column
        // types of this relation are kept.
        return new BDDRelation(manager, types, manager.bdd.ref(manager.bdd.or(node, ((BDDRelation) relation).node)));
    }

    @Override
    public void kill() {
        // The relation must not be used afterwards, since its node may be reclaimed.
        manager.bdd.deref(node);
    }

    @Override
    public Attribute[][] getAttributes(SymbolTable symbolTable) {
        List<int[]> tuples = new ArrayList<int[]>();
        manager.enumerate(node, 0, new int[types.length], tuples);
        Attribute[][] result = new Attribute[tuples.size()][types.length];
        for (int t = 0; t < result.length; t++) {
            for (int i = 0; i < types.length; i++) {
                int value = tuples.get(t)[i];
                // Integer columns become decimal text, e.g. -3 gives "-3"; the other columns are
                // looked up by their symbol number.
                result[t][i] = types[i].isIntegerType() ? new Attribute(Integer.toString(value))
                        : symbolTable.getAttribute(types[i], value);
            }
        }
        return result;
    }

    @Override
    public long getNumOfTuples() {
        // Counts assignments over arity * BITS variables, so columns the node never tests still
        // multiply the count.
        return manager.countTuples(node, types.length);
    }

    @Override
    public long getNumOfBDDNodes() {
        return manager.bdd.nodeCount(node);
    }
}
