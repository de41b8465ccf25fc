/*
 * Checks the text that RelationsConsole writes for a relation: a header, a "Function:" line, the
 * tuple count and a table whose columns are padded to the widest cell. Every relation holds the
 * same three tuples, pairing the symbols "a", "bbbbbbb" and "c" with numbers.
 */
package com.intellij.rml.dfa.ui.console;

import static org.junit.Assert.assertEquals;

import com.intellij.rml.dfa.TestSupport;
import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.atttributes.DFARelationInfo;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.symtable.SymbolTable;

import org.junit.Test;

public class RelationsConsoleTest {
    private final TestSupport support = new TestSupport("a", "bbbbbbb", "c");
    private final SymbolTable symbols = support.provider.getSymbolTable();

    private IRelation relation(DomainType first, DomainType second) {
        IRelation relation = support.provider.getRelationsManager().makeEmptyRelation(new DomainType[] {first, second});
        // Symbol indexes 0, 1 and 2 stand for "a", "bbbbbbb" and "c". addTuple returns the grown
        // relation, so the result is reassigned each time.
        for (int[] tuple : new int[][] {{0, 1}, {1, 22}, {2, -3}}) relation = relation.addTuple(tuple);
        return relation;
    }

    @Test
    public void eachFormPrintsTitleCountAndAlignedTable() {
        IRelation relation = relation(support.v, support.n);
        RelationsConsole printer = new RelationsConsole(support.console);
        // Each column is its widest cell plus one space on each side: "bbbbbbb" gives 9 for V, and
        // "22" or "-3" gives 4 for N, matching the dashes.
        String table = "Function: \nNumber of tuples: 3\n\n"
                + " V       | N\n" + "---------+----\n"
                + " a       | 1\n" + " bbbbbbb | 22\n" + " c       | -3\n\n";

        // The header joins the name, the attribute and the suffix into "RMain.run".
        printer.print(relation, "R", new Attribute("Main"), support.v, ".run", symbols);
        printer.print(relation, "x", symbols);
        printer.print(relation, "y", 3, new int[] {0, 1}, symbols, false);
        // With an empty name, the DFARelationInfo form prints no header line, only the table.
        printer.print(new DFARelationInfo(relation, "", null, symbols, -1), -1, new int[] {0, 1}, symbols.getTypeManager(), false);
        assertEquals("Relation \"RMain.run\":\n" + table + "Relation of \"x\":\n" + table + "Relation of \"y\":\n" + table + table,
                support.console.getContent());
    }

    @Test
    public void nodeCountLimitAndContextWidth() {
        // With the last flag true, the BDD node count is added; the limit of 2 drops the third
        // tuple and adds a notice. The C column comes out one character wider than V.
        new RelationsConsole(support.console).print(relation(support.c, support.n), "z", 2, new int[] {0, 1}, symbols, true);
        assertEquals("Relation of \"z\":\nFunction: \nNumber of tuples: 3\nNumber of BDD nodes: 127\n"
                + "Only the first 2 tuples are shown.\n\n"
                + " C        | N\n" + "----------+----\n"
                + " a        | 1\n" + " bbbbbbb  | 22\n\n", support.console.getContent());

        // EmptyConsole keeps nothing that is printed to it.
        EmptyConsole empty = new EmptyConsole();
        new RelationsConsole(empty).print(relation(support.v, support.n), "x", symbols);
        assertEquals("", empty.getContent());
    }
}
