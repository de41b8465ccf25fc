/*
 * Base for visitors that emit relations in two passes chosen by the dryRun flag. In a dry run,
 * addTuple only registers each attribute in the symbol table under the type of its position in the
 * signature, together with the global attributes mode flag. In a real run, it converts the
 * attributes to their keys and appends them as one tuple to the handle that initRelations created
 * in the dump for that signature.
 */
package com.intellij.rml.dfa.visitors;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.relations.dump.Dump;
import com.intellij.rml.dfa.relations.dump.RelationHandle;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.util.ArrayUtilRt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class VisitorImpl<T> implements Visitor<T, Map<RelationSignature, RelationHandle>> {

    protected boolean myGlobalAttributesMode;


    protected VisitorImpl(boolean globalAttributesMode) {
        myGlobalAttributesMode = globalAttributesMode;
    }

    @Override
    public void setGlobalAttributesMode(boolean globalAttributesMode) {
        myGlobalAttributesMode = globalAttributesMode;
    }

    @Override
    @NotNull
    public String getName() {
        return "Relations visitor";
    }

    @Override
    public Map<RelationSignature, RelationHandle> initRelations(@NotNull Dump dump) {
        Map<RelationSignature, RelationHandle> result = new HashMap<>();
        for(RelationSignature signature : getOutputRelations()) {
            result.put(signature, dump.addRelation(signature));
        }
        return result;
    }

    public void addTuple(SymbolTable symbolTable,
                         Map<RelationSignature, RelationHandle> relations,
                         boolean dryRun,
                         RelationSignature signature,
                         List<Attribute> attributes) {
        if (dryRun) {
            for (int i = 0; i < attributes.size(); i++) {
                symbolTable.addAttribute(attributes.get(i), signature.getType(i), myGlobalAttributesMode);
            }
        }
        else {
            List<String> attributeKeys = new ArrayList<String>();
            for(Attribute attribute : attributes) {
                attributeKeys.add(attribute.getKey());
            }
            // The signature must be one of getOutputRelations, since only those received handles
            // in initRelations. A dry run never reads relations, and VisitorsManager.run passes
            // null there.
            final RelationHandle relation = relations.get(signature);
            relation.addTuple(ArrayUtilRt.toStringArray(attributeKeys));
        }
    }
}
