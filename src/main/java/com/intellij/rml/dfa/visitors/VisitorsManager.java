/*
 * Registers visitors by name and runs a chosen collection of them over a scope in one of two
 * modes. A dry run calls each visitor with null relations and dryRun true. A real run creates a
 * single RelationDump, then lets each visitor add its output relations to it before running.
 * Finally it copies the dump into the provider's relations repository.
 */
package com.intellij.rml.dfa.visitors;

import com.intellij.rml.dfa.RMLInstancesProvider;
import com.intellij.rml.dfa.relations.dump.RelationDump;
import com.intellij.rml.dfa.symtable.SymbolTable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class VisitorsManager<T, R> {

    @NotNull
    private final Map<String, Visitor<T, R>> nameToVisitorMap = new HashMap<String, Visitor<T, R>>();

    @NotNull
    public Collection<Visitor<T, R>> getAvailableVisitors() {
        return nameToVisitorMap.values();
    }

    public void addVisitor(@NotNull Visitor<T, R> visitor) {
        // The name is the key, so adding a visitor whose getName matches an existing one replaces
        // it.
        nameToVisitorMap.put(visitor.getName(), visitor);
    }

    public Visitor<T, R> getVisitor(@NotNull String visitorName) {
        return nameToVisitorMap.get(visitorName);
    }

    public void run(T scope, @NotNull SymbolTable symbolTable, @NotNull Collection<Visitor<T, R>> visitors, @NotNull RMLInstancesProvider provider, boolean dryRun) {
        if (dryRun) {
            for(Visitor<T, R> visitor : visitors) {
                visitor.run(scope, null, true, symbolTable);
            }
        }
        else {
            final RelationDump dump = new RelationDump(provider);
            for(Visitor<T, R> visitor : visitors) {
                R relations = visitor.initRelations(dump);
                visitor.run(scope, relations, false, symbolTable);
            }
            // Copying happens once, after every visitor has run, so all visitors' tuples come from
            // the same dump.
            dump.copyToRepository(provider.getRelationsRepository());
        }
    }
}
