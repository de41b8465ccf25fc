package com.intellij.rml.dfa.visitors;

import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.relations.dump.Dump;
import com.intellij.rml.dfa.symtable.SymbolTable;

import org.jetbrains.annotations.NotNull;

/**
 * Fills output relations from a scope T. R is what initRelations prepares in a dump for run to
 * write into.
 */
public interface Visitor<T, R> {
    void setGlobalAttributesMode(boolean globalAttributesMode);

    /**
     * The name that VisitorsManager knows the visitor by.
     */
    @NotNull
    String getName();

    R initRelations(@NotNull Dump dump);

    RelationSignature[] getOutputRelations();

    /**
     * A dry run only registers the attributes it meets in the symbol table, and relations is then
     * null; a real run writes the tuples into relations.
     */
    void run(T scope, R relations, boolean dryRun, SymbolTable symbolTable);
}
