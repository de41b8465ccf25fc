/*
 * Takes a snapshot of a relation for display, all in the constructor. Column names come from its
 * domain types. At most maxTuples rows are converted to attributes. The tuple and BDD node counts
 * are taken from the whole relation.
 */
package com.intellij.rml.dfa.atttributes;

import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.console.RelationsConsole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a table of a relation shows: its domain names, at most maxTuples of its tuples (-1 means
 * 1000), and its tuple and BDD node counts.
 */
public class DFARelationInfo {
    private final String function;
    private final List<String> domainNames = new ArrayList<String>();
    private final List<List<Integer>> varDependencies;
    private final List<DFATuple> tuples = new ArrayList<DFATuple>();
    private final long numOfTuples;
    private final long numOfBDDNodes;

    /**
     * varDependencies has one entry per column; null gives a null entry for each.
     */
    public DFARelationInfo(IRelation relation, String function, List<List<Integer>> varDependencies,
            SymbolTable symbolTable, int maxTuples) {
        this.function = function;
        for (DomainType type : relation.getDomainTypes()) {
            domainNames.add(type.getName());
        }
        // nCopies gives an immutable list, e.g. [null, null] for a two-column relation.
        this.varDependencies = varDependencies != null ? varDependencies
                : Collections.<List<Integer>>nCopies(domainNames.size(), null);
        if (maxTuples == -1) maxTuples = RelationsConsole.DEFAULT_MAX_TUPLES;
        // The whole table is built first; the loop then keeps only the leading rows, e.g. 5 of
        // 1200 for maxTuples 5.
        Attribute[][] table = relation.getAttributes(symbolTable);
        for (int i = 0; i < table.length && i < maxTuples; i++) {
            tuples.add(new DFATuple(Arrays.asList(table[i])));
        }
        // This counts every tuple, so it can exceed tuples.size() when the cap applied.
        numOfTuples = relation.getNumOfTuples();
        numOfBDDNodes = relation.getNumOfBDDNodes();
    }

    public List<String> getDomainNames() {
        return domainNames;
    }

    public List<List<Integer>> getVarDependencies() {
        return varDependencies;
    }

    public List<DFATuple> getTuples() {
        return tuples;
    }

    public String getFunction() {
        return function;
    }

    public long getNumOfTuples() {
        return numOfTuples;
    }

    public long getNumOfBDDNodes() {
        return numOfBDDNodes;
    }
}
