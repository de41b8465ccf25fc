package com.intellij.rml.dfa.relations;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.domains.DomainType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdd.bdd.BDD;

/**
 * Keeps all relations in one BDD. Column position p owns the BITS variables from p * BITS on, most
 * significant bit first, so a relation of n columns lies on the first n * BITS variables.
 */
public class BDDRelationsManager implements IRelationsManager {
    static final int BITS = 32;

    final BDD bdd = new BDD(10000, 1000);
    private final List<Integer> vars = new ArrayList<Integer>();
    private final List<Integer> notVars = new ArrayList<Integer>();

    @Override
    public IRelation makeEmptyRelation(DomainType[] types) {
        return new BDDRelation(this, types, bdd.getZero());
    }

    @Override
    public IRelation makeSubIncrementalRelation(IRelation rel, IRelation add, IRelation sub, Cancellation cancellation) {
        int notSub = bdd.ref(bdd.not(((BDDRelation) sub).node));
        int kept = bdd.ref(bdd.and(((BDDRelation) rel).node, notSub));
        bdd.deref(notSub);
        int result = bdd.ref(bdd.or(kept, ((BDDRelation) add).node));
        bdd.deref(kept);
        return new BDDRelation(this, rel.getDomainTypes(), result);
    }

    /**
     * The referenced BDD of the single tuple.
     */
    int tupleNode(int[] tuple) {
        while (vars.size() < tuple.length * BITS) {
            int var = bdd.createVar();
            vars.add(var);
            notVars.add(bdd.ref(bdd.not(var)));
        }
        int node = bdd.ref(bdd.getOne());
        for (int level = tuple.length * BITS - 1; level >= 0; level--) {
            boolean set = ((tuple[level / BITS] >>> (BITS - 1 - level % BITS)) & 1) != 0;
            int next = bdd.ref(bdd.and(node, set ? vars.get(level) : notVars.get(level)));
            bdd.deref(node);
            node = next;
        }
        return node;
    }

    long countTuples(int node, int arity) {
        return count(node, 0, arity * BITS, new HashMap<Integer, Long>());
    }

    /**
     * The number of assignments of the variables from level to end that satisfy node.
     */
    private long count(int node, int level, int end, Map<Integer, Long> memo) {
        if (node == bdd.getZero()) return 0;
        if (node == bdd.getOne()) return 1L << (end - level);
        int var = bdd.getVar(node);
        Long below = memo.get(node);
        if (below == null) {
            below = count(bdd.getLow(node), var + 1, end, memo) + count(bdd.getHigh(node), var + 1, end, memo);
            memo.put(node, below);
        }
        return below << (var - level);
    }

    /**
     * Adds every tuple of node to out, one bit per level, taking both values where node does not
     * test the level's variable.
     */
    void enumerate(int node, int level, int[] values, List<int[]> out) {
        if (node == bdd.getZero()) return;
        if (level == values.length * BITS) {
            out.add(values.clone());
            return;
        }
        int low = node, high = node;
        if (node != bdd.getOne() && bdd.getVar(node) == level) {
            low = bdd.getLow(node);
            high = bdd.getHigh(node);
        }
        int position = level / BITS, mask = 1 << (BITS - 1 - level % BITS);
        values[position] &= ~mask;
        enumerate(low, level + 1, values, out);
        values[position] |= mask;
        enumerate(high, level + 1, values, out);
        values[position] &= ~mask;
    }
}
