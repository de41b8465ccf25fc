/*
 * Builds two relations from string triples through a visitor, prints one, then round-trips both
 * through a text dump file into a fresh provider and prints it again. provider() registers the
 * domain types that FactsVisitor then looks up by name. VisitorsManager runs the visitor twice,
 * first as a dry run and then for real, over one list of facts. RelationsTextDump writes CALLS and
 * LINES to a temporary file, and a second provider reads its domains and then its relations back.
 */
import com.intellij.rml.dfa.RMLInstancesProvider;
import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.relations.dump.RelationHandle;
import com.intellij.rml.dfa.relations.dump.RelationsTextDump;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.ThreadCallback;
import com.intellij.rml.dfa.ui.UIInstancesProvider;
import com.intellij.rml.dfa.visitors.VisitorImpl;
import com.intellij.rml.dfa.visitors.VisitorsManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Fills CALLS(METHOD, METHOD) and LINES(METHOD, INT) from a few made-up facts, prints CALLS, writes
 * both to a text dump and prints CALLS again as read back into a second provider.
 */
public class Example {

    /**
     * Each provider has its own symbol table, so both the writing and the reading side call this.
     * METHOD is symbolic and numbered by the symbol table; INT is an integer type, stored as the
     * numbers themselves.
     */
    static RMLInstancesProvider provider(UIInstancesProvider ui) {
        RMLInstancesProvider provider = new RMLInstancesProvider(ui);
        provider.getSymbolTable().getTypeManager().addDomainType(new DomainType("METHOD", false, false, 0));
        provider.getSymbolTable().getTypeManager().addDomainType(new DomainType("INT", true, false, 0));
        return provider;
    }

    static class FactsVisitor extends VisitorImpl<List<String[]>> {
        final RelationSignature calls;
        final RelationSignature lines;

        FactsVisitor(SymbolTable symbolTable) {
            super(false);
            // getDomainType returns null for an unregistered name, so provider() must already have
            // run on this symbol table.
            DomainType method = symbolTable.getDomainType("METHOD");
            calls = new RelationSignature("CALLS", new DomainType[] {method, method});
            lines = new RelationSignature("LINES", new DomainType[] {method, symbolTable.getDomainType("INT")});
        }

        public RelationSignature[] getOutputRelations() {
            return new RelationSignature[] {calls, lines};
        }

        public void run(List<String[]> facts, Map<RelationSignature, RelationHandle> relations, boolean dryRun, SymbolTable symbolTable) {
            for (String[] fact : facts) {
                // Any middle word other than "calls" falls to LINES: {"main", "lines", "12"} gives
                // LINES(main, 12), while {"run", "calls", "parse"} gives CALLS(run, parse).
                RelationSignature signature = fact[1].equals("calls") ? calls : lines;
                // dryRun is passed through, so the same loop serves both passes.
                addTuple(symbolTable, relations, dryRun, signature, Arrays.asList(new Attribute(fact[0]), new Attribute(fact[2])));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        UIInstancesProvider ui = new UIInstancesProvider();
        RMLInstancesProvider provider = provider(ui);
        SymbolTable symbolTable = provider.getSymbolTable();

        List<String[]> facts = Arrays.asList(new String[] {"main", "calls", "parse"}, new String[] {"main", "calls", "run"},
                new String[] {"run", "calls", "parse"}, new String[] {"main", "lines", "12"}, new String[] {"parse", "lines", "40"});
        VisitorsManager<List<String[]>, Map<RelationSignature, RelationHandle>> visitors = new VisitorsManager<>();
        visitors.addVisitor(new FactsVisitor(symbolTable));
        // Per the Visitor contract, the dry run registers the attributes in the symbol table and
        // the second run writes the tuples.
        visitors.run(facts, symbolTable, visitors.getAvailableVisitors(), provider, true);
        visitors.run(facts, symbolTable, visitors.getAvailableVisitors(), provider, false);
        ui.getRelationsConsole().print(provider.getRelationsRepository().getRelation("CALLS"), "CALLS", symbolTable);

        // The file is removed when the JVM exits.
        File file = File.createTempFile("relations", ".dump");
        file.deleteOnExit();
        // The callback ignores progress, and checkCancelled returning normally means the write is
        // never cancelled.
        new RelationsTextDump(file.getPath(), provider).writeDump(new String[] {"CALLS", "LINES"}, new ThreadCallback() {
            public void informProgress(int done, int total, String text) {
            }

            public void checkCancelled() {
            }
        });

        // The second provider shares the UI but starts with an empty symbol table and repository,
        // so the same domain types are registered before the dump is read.
        RMLInstancesProvider second = provider(ui);
        RelationsTextDump dump = new RelationsTextDump(file.getPath(), second);
        // Domains are read before relations, so the second symbol table can turn METHOD numbers
        // back into names when CALLS is printed.
        dump.readDomainsFromDump(() -> { }, second.getSymbolTable());
        dump.readRelationsFromDump(() -> { });
        ui.getRelationsConsole().print(second.getRelationsRepository().getRelation("CALLS"), "CALLS read back", second.getSymbolTable());
    }
}
