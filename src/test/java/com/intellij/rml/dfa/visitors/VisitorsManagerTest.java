/*
 * Checks VisitorsManager by running a visitor over text facts, where each fact becomes one tuple
 * in CALLS or SIZE. A dry run followed by a real run stores every tuple. A real run alone skips
 * any tuple with an unregistered symbol and records a warning for it. Adding a visitor whose name
 * is already taken replaces the earlier one.
 */
package com.intellij.rml.dfa.visitors;

import static com.intellij.rml.dfa.TestSupport.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.intellij.rml.dfa.TestSupport;
import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.relations.dump.RelationHandle;
import com.intellij.rml.dfa.symtable.SymbolTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class VisitorsManagerTest {
    private final TestSupport support = new TestSupport();
    private final VisitorsManager<List<String>, Map<RelationSignature, RelationHandle>> manager = new VisitorsManager<>();
    /**
     * Facts have the form "subject verb object"; SIZE objects are numbers, including a negative
     * one.
     */
    private final List<String> scope = Arrays.asList("main calls f", "f calls g", "main size 3", "g size -1");

    /** Reads facts "a calls b" into CALLS(V, V) and "a size n" into SIZE(V, N). */
    private class FactsVisitor extends VisitorImpl<List<String>> {
        final RelationSignature calls = new RelationSignature("CALLS", new DomainType[] {support.v, support.v});
        final RelationSignature size = new RelationSignature("SIZE", new DomainType[] {support.v, support.n});

        FactsVisitor() {
            super(false);
        }

        public RelationSignature[] getOutputRelations() {
            return new RelationSignature[] {calls, size};
        }

        /**
         * Each fact needs at least three space-separated words. Any verb other than "calls" sends
         * the tuple to SIZE.
         */
        public void run(List<String> facts, Map<RelationSignature, RelationHandle> relations, boolean dryRun, SymbolTable symbolTable) {
            for (String fact : facts) {
                String[] words = fact.split(" ");
                List<Attribute> attributes = new ArrayList<Attribute>();
                attributes.add(new Attribute(words[0]));
                attributes.add(new Attribute(words[2]));
                addTuple(symbolTable, relations, dryRun, words[1].equals("calls") ? calls : size, attributes);
            }
        }
    }

    private void run(boolean dryRun) {
        manager.run(scope, support.provider.getSymbolTable(), manager.getAvailableVisitors(), support.provider, dryRun);
    }

    @Test
    public void dryRunThenRealRunFillsTheRepository() {
        manager.addVisitor(new FactsVisitor());
        run(true);
        // The second test shows that the dry run is what registers "f" and "g" in V, so the real
        // run can store tuples that use them.
        run(false);
        assertEquals(set("main f", "f g"), support.tuples("CALLS"));
        assertEquals(set("main 3", "g -1"), support.tuples("SIZE"));
        assertEquals(Arrays.asList(), support.errors);
    }

    @Test
    public void realRunWithoutDryRunWarnsAndSkips() {
        manager.addVisitor(new FactsVisitor());
        // Only "main" is registered. "main calls f" and "f calls g" each fail on "f", which is
        // reported once per tuple, and "g size -1" fails on "g". "main size 3" is kept because its
        // number column needs no registration.
        support.provider.getSymbolTable().addAttribute(new Attribute("main"), support.v, false);
        run(false);
        assertEquals(set(), support.tuples("CALLS"));
        assertEquals(set("main 3"), support.tuples("SIZE"));
        assertEquals(Arrays.asList("Tuple skipped: unknown value \"f\" of domain \"V\"",
                "Tuple skipped: unknown value \"f\" of domain \"V\"",
                "Tuple skipped: unknown value \"g\" of domain \"V\""), support.errors);
    }

    @Test
    public void visitorsAreFoundByName() {
        FactsVisitor first = new FactsVisitor(), second = new FactsVisitor();
        manager.addVisitor(first);
        // Both instances have the same name, so adding the second replaces the first.
        assertSame(first, manager.getVisitor("Relations visitor"));
        manager.addVisitor(second);
        assertSame(second, manager.getVisitor("Relations visitor"));
        assertEquals(Arrays.asList(second), new ArrayList<>(manager.getAvailableVisitors()));
    }
}
