/*
 * Checks a UIInstancesProvider built with no arguments: it prints relations to System.out, reports
 * errors to System.err and leaves its own console empty. Both streams are swapped for in-memory
 * buffers and restored in finally, so later tests keep the real streams.
 */
package com.intellij.rml.dfa.ui;

import static org.junit.Assert.assertEquals;

import com.intellij.rml.dfa.TestSupport;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.IRelation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class UIInstancesProviderTest {

    @Test
    public void defaultProviderPrintsToStandardOutputAndReportsToStandardError() {
        TestSupport support = new TestSupport("a");
        // A one-column relation holding value 0 of domain V, which is the symbol "a".
        IRelation relation = support.provider.getRelationsManager().makeEmptyRelation(new DomainType[] {support.v})
                .addTuple(new int[] {0});

        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream(), reported = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(reported, true));
        try {
            UIInstancesProvider ui = new UIInstancesProvider();
            ui.getRelationsConsole().print(relation, "R", support.provider.getSymbolTable());
            ui.getUICallback().showError("went wrong", new IllegalStateException("cause"), true);
            assertEquals("", ui.getConsole().getContent());
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // The expected text comes from printing the same relation to the test console; the
        // captured output has its platform line separators turned into "\n" before comparing.
        new UIInstancesProvider(support.console, null).getRelationsConsole().print(relation, "R", support.provider.getSymbolTable());
        assertEquals(support.console.getContent(), printed.toString().replace(System.lineSeparator(), "\n"));
        // An error is reported as its message, a colon and the exception's toString, ending with
        // the platform line separator.
        assertEquals("went wrong: java.lang.IllegalStateException: cause" + System.lineSeparator(), reported.toString());
    }
}
