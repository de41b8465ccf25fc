/*
 * Tests RelationDump on a provider whose V domain knows a, b and c. Each test builds dumps holding
 * R over two N columns and S over one V column, then compares their relations as sets of key
 * lists. The cases are copying into the repository, rejecting bad tuples, unite, incrementalize
 * and a serialize round trip.
 */
package com.intellij.rml.dfa.relations.dump;

import static com.intellij.rml.dfa.TestSupport.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.intellij.rml.dfa.TestSupport;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.summaries.DFAInternalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RelationDumpTest {
    private final TestSupport support = new TestSupport("a", "b", "c");
    private final RelationSignature numbers = new RelationSignature("R", new DomainType[] {support.n, support.n});
    private final RelationSignature names = new RelationSignature("S", new DomainType[] {support.v});

    /**
     * R is added before S, so getSerializeableRelations holds R at index 0 and S at 1, which
     * assertDump relies on. Number tuples are split into two values; name tuples are passed whole
     * as the single column.
     */
    private RelationDump dump(String[] numberTuples, String... nameTuples) {
        RelationDump dump = new RelationDump("unit.c", support.provider);
        RelationHandle r = dump.addRelation(numbers);
        for (String tuple : numberTuples) r.addTuple(tuple.split(" "));
        RelationHandle s = dump.addRelation(names);
        for (String tuple : nameTuples) s.addTuple(tuple);
        return dump;
    }

    private void assertDump(RelationDump dump, List<String> numberTuples, List<String> nameTuples) {
        IRelation[] relations = dump.getSerializeableRelations();
        assertEquals(set(numberTuples.toArray(new String[0])), support.tuples(relations[0]));
        assertEquals(set(nameTuples.toArray(new String[0])), support.tuples(relations[1]));
    }

    @Test
    public void dumpedRelationsReachTheRepository() {
        // The repeated "1 2" collapses into one tuple, while the negative value and 2147483647 are
        // kept as they are, giving three tuples.
        dump(new String[] {"1 2", "-3 4", "1 2", "0 2147483647"}, "a", "c").copyToRepository(support.provider.getRelationsRepository());

        assertEquals(set("1 2", "-3 4", "0 2147483647"), support.tuples("R"));
        assertEquals(3, support.provider.getRelationsRepository().getRelation("R").getNumOfTuples());
        assertEquals(set("a", "c"), support.tuples("S"));
        assertTrue(support.errors.isEmpty());
    }

    @Test
    public void wrongTuplesAreRejected() {
        RelationDump dump = dump(new String[] {"1 2"}, "a");
        // Adding R again gives a further relation after R and S, and the S added next becomes
        // index 3.
        RelationHandle r = dump.addRelation(numbers);
        // One value for a two-column relation throws.
        assertThrows(DFAInternalException.class, () -> r.addTuple("1"));

        RelationHandle s = dump.addRelation(names);
        // An unknown value does not throw. It is reported through the callback with the
        // compilation unit, the tuple is skipped, and "b" is still added.
        s.addTuple("zzz");
        s.addTuple("b");
        assertEquals(Arrays.asList("Tuple skipped: unknown value \"zzz\" of domain \"V\" in compilation unit \"unit.c\""), support.errors);
        assertEquals(set("b"), support.tuples(dump.getSerializeableRelations()[3]));
    }

    @Test
    public void uniteJoinsRelationsByPosition() {
        RelationDump empty = new RelationDump(support.provider);
        RelationDump first = dump(new String[] {"1 2"}, "a");
        // Uniting into a dump with no relations takes over first's relations.
        empty.unite(first, () -> { });
        assertDump(empty, Arrays.asList("1 2"), Arrays.asList("a"));

        first.unite(dump(new String[] {"3 4"}, "b"), () -> { });
        assertDump(first, Arrays.asList("1 2", "3 4"), Arrays.asList("a", "b"));

        RelationDump shorter = new RelationDump(support.provider);
        shorter.addRelation(numbers);
        // A dump with one relation cannot be united with one holding two.
        assertThrows(DFAInternalException.class, () -> first.unite(shorter, () -> { }));
    }

    @Test
    public void incrementalizeRemovesThenAdds() {
        RelationDump dump = dump(new String[] {"1 1", "2 2", "3 3"}, "a", "b");
        // The first argument is added and the second removed, removal first: R {1 1, 2 2, 3 3}
        // less {2 2, 4 4} is {1 1, 3 3}, plus {4 4}; S {a, b} less {a} plus {c} is {b, c}.
        dump.incrementalize(dump(new String[] {"4 4"}, "c"), dump(new String[] {"2 2", "4 4"}, "a"));
        assertDump(dump, Arrays.asList("1 1", "3 3", "4 4"), Arrays.asList("b", "c"));

        RelationDump none = new RelationDump(support.provider);
        // Empty dumps leave every relation unchanged.
        dump.incrementalize(none, none);
        assertDump(dump, Arrays.asList("1 1", "3 3", "4 4"), Arrays.asList("b", "c"));
    }

    @Test
    public void serializedNamesComeBackWithTheirRelations() throws Exception {
        RelationDump dump = dump(new String[] {"5 6"}, "b");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream os = new ObjectOutputStream(bytes)) {
            dump.serialize(os);
        }
        IRelation[] storage = new IRelation[3];
        // The relations themselves go in through storage at indexes 1 and 2, with index 0 left
        // null, and deserialize gets offset 1 to find them.
        System.arraycopy(dump.getSerializeableRelations(), 0, storage, 1, 2);

        RelationDump copy = RelationDump.deserialize(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())),
                storage, 1, support.provider);
        copy.copyToRepository(support.provider.getRelationsRepository());
        assertEquals(set("5 6"), support.tuples("R"));
        assertEquals(set("b"), support.tuples("S"));
    }
}
