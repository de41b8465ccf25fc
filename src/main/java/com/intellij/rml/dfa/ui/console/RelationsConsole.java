/*
 * Renders a relation as a text table on a wrapped Console: a title, a "Function:" line, the tuple
 * count, optionally the BDD node count, a notice when the count exceeds the limit, then a header
 * row, a dashed rule and one row per tuple. The IRelation overloads build a DFARelationInfo and
 * pass it to the DFARelationInfo overload. That overload stores the domain names and variable
 * dependencies in fields, and printRelation then measures column widths into metrics. printHeader,
 * printTuple and separateFields read those fields, so they only work after printRelation has
 * filled them in the same call.
 */
package com.intellij.rml.dfa.ui.console;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.atttributes.DFARelationInfo;
import com.intellij.rml.dfa.atttributes.DFATuple;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.domains.DomainTypeManager;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.Messages;
import com.intellij.rml.dfa.utils.SortedArrayHelper;
import com.intellij.util.ArrayUtil;

import java.util.List;

public class RelationsConsole {

    private final Console console;
    
    /**
     * Width of each column: the largest of the domain name length, the fixed bit length for
     * context types, and attribute text length, with attribute text capped at 100.
     */
    private int[] metrics;
    protected String[] domainsNames;
    private List<List<Integer>> varDependencies;

    private static final String PLUS = "+";
    private static final String MINUS = "-";

    public static final int DEFAULT_MAX_TUPLES = 1000;

    public RelationsConsole(Console console) {
        this.console = console;
    }

    /**
     * Prints a title naming the relation, parent attribute and member, then the table with a limit
     * of DEFAULT_MAX_TUPLES and the permutation from getIDPerm for the number of domains.
     */
    public void print(IRelation relation, String relationName,
            Attribute parent, DomainType parentType, String memberOrMethod, SymbolTable symbolTable) {

        console.print(Messages.getString(RelationsConsole.class.getName() + "-0") + relationName);
        console.printAttribute(parent, parentType, null);
        console.print(memberOrMethod + "\":\n");
        DFARelationInfo info = new DFARelationInfo(relation, "", null, symbolTable, DEFAULT_MAX_TUPLES);
        print(info, DEFAULT_MAX_TUPLES, SortedArrayHelper.getIDPerm(relation.getDomains().length),
                symbolTable.getTypeManager(), false);

    }

    public void print(IRelation relation, String fieldOrVarName, SymbolTable symbolTable) {
        console.print(Messages.getString(RelationsConsole.class.getName() + "-1") + fieldOrVarName + "\":\n");
        DFARelationInfo info = new DFARelationInfo(relation, "", null, symbolTable, DEFAULT_MAX_TUPLES);
        print(info, DEFAULT_MAX_TUPLES, SortedArrayHelper.getIDPerm(relation.getDomains().length),
                symbolTable.getTypeManager(), false);
    }

    /**
     * Variant where the caller picks the tuple limit, the domain permutation and whether the BDD
     * node count is shown.
     */
    public void print(IRelation relation, String fieldOrVarName, int numOfTuples, int[] perm, SymbolTable symbolTable, boolean showBdd) {
        console.print(Messages.getString(RelationsConsole.class.getName() + "-2") + fieldOrVarName + "\":\n");
        DFARelationInfo info = new DFARelationInfo(relation, "", null, symbolTable, numOfTuples);
        print(info, numOfTuples, perm, symbolTable.getTypeManager(), showBdd);
    }

    public void print(DFARelationInfo relationInfo, int maxToDisplay, int[] perm, DomainTypeManager typeManager, boolean printNodesCnt) {
        // A limit of -1 falls back to DEFAULT_MAX_TUPLES, which is 1000.
        if (maxToDisplay == -1) maxToDisplay = DEFAULT_MAX_TUPLES;
        domainsNames = ArrayUtil.toStringArray(relationInfo.getDomainNames());
        varDependencies = relationInfo.getVarDependencies();
        // The rows printed are whatever the info object holds; in this method maxToDisplay only
        // decides whether the notice is shown.
        DFATuple[] tups = relationInfo.getTuples().toArray(new DFATuple[0]);

        console.print("Function: " + relationInfo.getFunction() + "\n");

        long cnt = relationInfo.getNumOfTuples();
        long nodesCnt = relationInfo.getNumOfBDDNodes();

        printNumOfTuples(cnt);

        if (printNodesCnt) {
            printNumOfBDDNodes(nodesCnt);
        }

        // With 1500 tuples and a limit of 1000 the notice is printed; with exactly 1000 it is not.
        if (cnt > maxToDisplay){
            console.print(Messages.getString(RelationsConsole.class.getName() + "-3") + maxToDisplay + Messages.getString(RelationsConsole.class.getName() + "-4")
                );
        }

        printRelation(tups, typeManager);
    }

    protected void printRelation(DFATuple[] tuples, DomainTypeManager typeManager) {

        // Each width starts at the header length; context-typed domains widen to at least their
        // fixed bit length.
        metrics = new int[domainsNames.length];
        for (int i = 0; i < domainsNames.length; i++) {
            metrics[i] = domainsNames[i].length();
            DomainType type = typeManager.getDomainType(domainsNames[i]);
            if (type.isContextType()) {
                metrics[i] = Math.max(metrics[i], type.getFixedBitLength());
            }
        }

        // Widens a column for any longer located attribute text, but never past 100. A tuple must
        // have no more attributes than there are domain names, or metrics[i] goes out of bounds.
        for (DFATuple attributes : tuples) {
            for (int i = 0; i < attributes.getAttributes().size(); i++) {
                int a = attributes.getAttributes().get(i).withLocation().length();
                a = Math.min(a, 100);
                if (a > metrics[i]) {
                    metrics[i] = a;
                }
            }
        }

        console.println();

        printHeader();

        for (DFATuple tuple : tuples) {
            printTuple(tuple, typeManager);
        }

        console.println();
    }

    private void printHeader() {
    	// A separator follows every column except the last, so the final column has no trailing
    	// bar.
    	int max = domainsNames.length - 1;
        for (int i = 0; i <= max; i++) {
            String value = domainsNames[i];
            console.print(" " + value);
            if (i < max) {
                separateFields(i, value.length());
            }
        }
        console.println();

        // Each column gets metrics[i] + 2 dashes (one before the loop and metrics[i] + 1 inside
        // it), joined by "+". The "+" lands under the header's "|": width 4 gives " name |" over
        // "------+".
        for (int i = 0; i < metrics.length; i++) {
            if (i > 0) {
                console.print(PLUS);
            }
            console.print(MINUS);
            for (int j = 0; j <= metrics[i]; j++) {
                console.print(MINUS);
            }
        }
        console.println();

    }

    protected void printNumOfTuples(long cnt) {
        console.println(Messages.getString(RelationsConsole.class.getName() + "-5") + cnt);
    }

    protected void printNumOfBDDNodes(long nodesCnt) {
        console.println(Messages.getString(RelationsConsole.class.getName() + "-6") + nodesCnt);
    }

    private void printTuple(DFATuple tuple, DomainTypeManager typeManager) {
    	int max = tuple.getAttributes().size() - 1;
        for (int i = 0; i <= max; i++) {
            Attribute attribute = tuple.getAttributes().get(i);
            console.print(" ");
            // Padding uses the width the console reports, not metrics, so an attribute longer than
            // its measured column leaves no padding and shifts that row's later bars right.
            int length = console.printAttribute(attribute, typeManager.getDomainType(domainsNames[i]), varDependencies.get(i));
            if (i < max) {
                separateFields(i, length);
            }
        }
        console.println();
    }

    private void separateFields(int idx, int len) {
        // Pads to the column width, then adds " |". With width 6 and a 4-character value this
        // prints three spaces and a bar.
        console.print(" ".repeat(Math.max(0, metrics[idx] - len)) + " |");
    }

}
