/*
 * Tests the text dump of relations in two ways: a round trip and a hand-written file. In the round
 * trip, relations built in one TestSupport are written to a temporary file and read back into a
 * fresh TestSupport. The hand-written file has malformed sections, and the test checks that each
 * bad section is reported while the good tuples still load. Reading always calls
 * readDomainsFromDump before readRelationsFromDump, and every problem ends up as a message in the
 * reader's errors list.
 */
package com.intellij.rml.dfa.relations.dump;

import static com.intellij.rml.dfa.TestSupport.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.TestSupport;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.ui.ThreadCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RelationsTextDumpTest {
    /**
     * A cancellation check that does nothing, so no read stops early.
     */
    private static final Cancellation NEVER = () -> { };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the dump at path into an empty TestSupport, domains first and then tuples, and returns
     * it so callers can inspect its tuples and errors.
     */
    private TestSupport read(String path) {
        TestSupport reader = new TestSupport();
        RelationsTextDump dump = new RelationsTextDump(path, reader.provider);
        dump.readDomainsFromDump(NEVER, reader.provider.getSymbolTable());
        dump.readRelationsFromDump(NEVER);
        return reader;
    }

    @Test
    public void writtenDumpReadsBack() throws Exception {
        TestSupport writer = new TestSupport("x", "y z");
        RelationDump dump = new RelationDump(writer.provider);
        // R pairs a number column with a symbol column, and its values include a negative number
        // and a symbol containing a space, so both must survive the text format.
        RelationHandle r = dump.addRelation(new RelationSignature("R", new DomainType[] {writer.n, writer.v}));
        r.addTuple("-1", "x");
        r.addTuple("7", "y z");
        dump.addRelation(new RelationSignature("S", new DomainType[] {writer.v})).addTuple("x");
        // writeDump is given only relation names, so the relations are placed in the provider's
        // repository first.
        dump.copyToRepository(writer.provider.getRelationsRepository());

        List<String> progress = new ArrayList<String>();
        String path = folder.newFile().getPath();
        new RelationsTextDump(path, writer.provider).writeDump(new String[] {"R", "S"}, new ThreadCallback() {
            public void informProgress(int done, int total, String text) {
                progress.add(done + "/" + total + " " + text);
            }

            public void checkCancelled() {
            }
        });
        // Progress is reported before each relation: done counts from 0 out of a total of 2.
        assertEquals(Arrays.asList("0/2 Writing relation R", "1/2 Writing relation S"), progress);

        TestSupport reader = new TestSupport();
        RelationsTextDump read = new RelationsTextDump(path, reader.provider);
        read.readDomainsFromDump(NEVER, reader.provider.getSymbolTable());
        Map<String, String> signatures = new TreeMap<String, String>();
        for (RelationSignature signature : read.getSignatures()) {
            // Encodes each signature as its domain names joined together, for example R with N and
            // V gives "NV" and the one-column S gives "V"; TreeMap sorts by name so the string is
            // stable.
            signatures.put(signature.getName(), signature.getType(0).getName() + (signature.getTypes().length > 1 ? signature.getType(1).getName() : ""));
        }
        assertEquals("{R=NV, S=V}", signatures.toString());
        read.readRelationsFromDump(NEVER);
        assertEquals(writer.tuples("R"), reader.tuples("R"));
        assertEquals(set("x"), reader.tuples("S"));
        assertEquals(Arrays.asList(), reader.errors);
    }

    @Test
    public void badSectionsAreReportedAndGoodOnesLoad() throws Exception {
        File file = folder.newFile("bad.dump");
        // The comment line adds no error, and E has no values. Q names the unknown domain Nope, so
        // Q is never defined, which makes its tuple unknown along with U's. The tuple "2" has one
        // value where R needs two, so only "1 a" and "3 d" load.
        Files.writeString(file.toPath(), String.join("\n",
                "# a comment", "$signature R:", "N", "V", "$signature E:", "$signature Q:", "Nope",
                "$tuple R:", "1", "a", "$tuple Q:", "b", "$tuple U:", "c", "$tuple R:", "2", "$tuple R:", "3", "d"));
        TestSupport reader = read(file.getPath());

        String in = " in dump file \"" + file.getPath() + "\"";
        assertEquals(Arrays.asList(
                "A section without values is skipped" + in,
                "Unknown domain \"Nope\"" + in,
                "A tuple of the unknown relation \"Q\" is skipped" + in,
                "A tuple of the unknown relation \"U\" is skipped" + in,
                "A tuple of relation \"R\" has the wrong number of values" + in), reader.errors);
        assertEquals(set("1 a", "3 d"), reader.tuples("R"));

        String missing = new File(folder.getRoot(), "missing.dump").getPath();
        // A missing file yields one error naming the path followed by the FileNotFoundException
        // text.
        assertTrue(read(missing).errors.get(0).startsWith("Cannot read dump file \"" + missing + "\" java.io.FileNotFoundException"));
    }
}
