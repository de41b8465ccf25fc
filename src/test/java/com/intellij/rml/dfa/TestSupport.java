/*
 * Gives tests a provider whose console is a StringConsole and whose callback records messages
 * instead of showing them. It registers the domains N, V and C and numbers the given values in
 * both V and C. tuples() turns relations into sets of key lists, and set() builds expected sets in
 * the same shape.
 */
package com.intellij.rml.dfa;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.ui.UICallback;
import com.intellij.rml.dfa.ui.UIInstancesProvider;
import com.intellij.rml.dfa.ui.console.StringConsole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A provider on a StringConsole and a recording callback, knowing the integer domain N, the
 * symbolic domain V and the context domain C.
 */
public class TestSupport {
    /**
     * Every message the callback receives, in order; with a cause, the cause's text is appended
     * after a space.
     */
    public final List<String> errors = new ArrayList<String>();
    public final StringConsole console = new StringConsole();
    public final RMLInstancesProvider provider = new RMLInstancesProvider(new UIInstancesProvider(console, new UICallback() {
        public void showError(String message, boolean modal) {
            errors.add(message);
        }

        public void showError(String message, Throwable cause, boolean modal) {
            errors.add(message + " " + cause);
        }
    }));
    public final DomainType n = new DomainType("N", true, false, 0);
    public final DomainType v = new DomainType("V", false, false, 0);
    /**
     * Context type with fixed bit length 8, so tables print its column at least that wide.
     */
    public final DomainType c = new DomainType("C", false, true, 8);

    public TestSupport(String... values) {
        for (DomainType type : new DomainType[] {n, v, c}) {
            provider.getSymbolTable().getTypeManager().addDomainType(type);
        }
        // Values are numbered in order per type, e.g. "a", "b", "c" become 0, 1 and 2 in both V
        // and C. N needs no entries, being an integer type.
        for (String value : values) {
            provider.getSymbolTable().addAttribute(new Attribute(value), v, false);
            provider.getSymbolTable().addAttribute(new Attribute(value), c, false);
        }
    }

    public Set<List<String>> tuples(String relationName) {
        return tuples(provider.getRelationsRepository().getRelation(relationName));
    }

    /**
     * A set, so row order and duplicate rows do not affect comparisons.
     */
    public Set<List<String>> tuples(IRelation relation) {
        Set<List<String>> result = new HashSet<List<String>>();
        for (Attribute[] tuple : relation.getAttributes(provider.getSymbolTable())) {
            List<String> keys = new ArrayList<String>();
            for (Attribute attribute : tuple) keys.add(attribute.getKey());
            result.add(keys);
        }
        return result;
    }

    public static Set<List<String>> set(String... tuples) {
        Set<List<String>> result = new HashSet<List<String>>();
        // Splits on single spaces, e.g. set("1 2", "a") gives {[1, 2], [a]}.
        for (String tuple : tuples) result.add(Arrays.asList(tuple.split(" ")));
        return result;
    }
}
