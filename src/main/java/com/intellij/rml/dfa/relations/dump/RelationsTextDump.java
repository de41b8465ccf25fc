/*
 * Writes repository relations to a text file and loads them back in two passes over it. Each
 * section is a header line of the form "$signature name:" or "$tuple name:" followed by one value
 * per line, domain type names for a signature and attribute values for a tuple.
 * readDomainsFromDump must run first: it records signatures and registers tuple values in the
 * symbol table. readRelationsFromDump then fills a RelationDump from those signatures and copies
 * it into the repository; both passes use passFile to split the file into sections.
 */
package com.intellij.rml.dfa.relations.dump;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.RMLInstancesProvider;
import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.Messages;
import com.intellij.rml.dfa.ui.ThreadCallback;
import com.intellij.rml.dfa.ui.UICallback;
import com.intellij.util.ArrayUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelationsTextDump {
    private static final String SIGNATURE_KEYWORD = "$signature"; //$NON-NLS-1$
	private static final String TUPLE_KEYWORD =  "$tuple"; //$NON-NLS-1$
	private final RMLInstancesProvider managerInstancesProvider;
    private final UICallback uiCallback;
    private final String dumpPath;
    /**
     * Null until readDomainsFromDump runs; getSignatures and readRelationsFromDump depend on it.
     */
    private Map<String, RelationSignature> signatures;
	
	public RelationsTextDump(String pathToDumpFile, RMLInstancesProvider instancesProvider) {
		this.dumpPath = pathToDumpFile;
        this.managerInstancesProvider = instancesProvider;
        uiCallback = instancesProvider.getUICallback();
	}
	
	public RelationSignature[] getSignatures () {
		return signatures.values().toArray(RelationSignature.EMPTY_ARRAY);
	}
	
	/**
	 * For each relation, progress is reported and cancellation checked before anything of it is
	 * written, and the relation is fetched from the repository by name. Values are written through
	 * each attribute's string form, one per line after the header.
	 */
	public void writeDump (String [] relsToSave, ThreadCallback callback) throws Exception {
		FileOutputStream fos = new FileOutputStream(dumpPath);
		PrintStream stream = new PrintStream (new BufferedOutputStream(fos));
		
		// The file is closed also when the write is cancelled or fails.
		try {
			for (int j = 0; j < relsToSave.length; j++) {
				callback.informProgress(j, relsToSave.length, Messages.getString(RelationsTextDump.class.getName() + "-0") + relsToSave[j]); //$NON-NLS-1$
				callback.checkCancelled();
				IRelation rel = managerInstancesProvider.getRelationsRepository().getRelation(relsToSave[j]);
				// A relation named edges over two domains is written as "$signature edges:"
				// followed by one domain name per line.
				stream.print(SIGNATURE_KEYWORD + " " + relsToSave[j] + ":");
				for (int i = 0; i < rel.getDomains().length; i++) {
					stream.print("\r\n" + rel.getDomainType(i).getName()); //$NON-NLS-1$
				}
				stream.println();
			
				Attribute[][] table = rel.getAttributes(managerInstancesProvider.getSymbolTable());
				for (Attribute[] tuple : table) {
					stream.print(TUPLE_KEYWORD + " " + relsToSave[j] + ":");
					for (Attribute a : tuple) {
						stream.print("\r\n" + a); //$NON-NLS-1$
					}
					stream.println();
				}
			}
		} finally {
			stream.close();
			fos.close();
		}
	}

	/**
	 * Sections that fail a check are reported and skipped. A tuple is only accepted after its
	 * relation's signature has been read, and a later signature with the same name replaces the
	 * earlier one.
	 */
	public void readDomainsFromDump (final Cancellation cancellation, final SymbolTable symbolTable) {
		signatures = new HashMap<String, RelationSignature> ();
		passFile(new LineProcessor() {
			public void processLine(String keyWord, String name, String[] tokens) {
				if (tokens.length == 0) {
					uiCallback.showError(Messages.getString(RelationsTextDump.class.getName()+"-1") + dumpPath + "\"", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return;
				}
				if (keyWord.equals(SIGNATURE_KEYWORD)) {
					DomainType[] types = new DomainType[tokens.length];
					for (int i = 0; i < types.length; i++) {
						types[i] = symbolTable.getDomainType(tokens[i]);
						if (types[i] == null) {
							uiCallback.showError(Messages.getString(RelationsTextDump.class.getName()+"-2") + tokens[i] + Messages.getString(RelationsTextDump.class.getName()+"-3") + dumpPath + "\"", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
							return;
						}
					}
					signatures.put(name, new RelationSignature(name, types));
				} else if (keyWord.equals(TUPLE_KEYWORD)) {
					RelationSignature sign = signatures.get(name);
					if (sign == null) {
						uiCallback.showError(Messages.getString(RelationsTextDump.class.getName()+"-4") + name + Messages.getString(RelationsTextDump.class.getName()+"-5") + dumpPath + "\"", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						return;
					}
					if (sign.getTypes().length != tokens.length) {
						uiCallback.showError(Messages.getString(RelationsTextDump.class.getName()+"-6") + name + Messages.getString(RelationsTextDump.class.getName()+"-7") + dumpPath + "\"", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						return;
					}
					for(int i = 0; i < sign.getTypes().length; i++) {
						// Registers each value under the domain type of its column.
						symbolTable.addAttribute (new Attribute(tokens[i]), sign.getType(i), false);
					}
				}
			}
		}, cancellation);
	}
	
	/**
	 * Creates one handle per known signature, adds each tuple to the handle of its name, and
	 * copies every relation into the repository only after the whole file has been read.
	 */
	public void readRelationsFromDump (final Cancellation cancellation) {
		final RelationDump dump = new RelationDump(managerInstancesProvider);
		final Map<String, RelationHandle> handles = new HashMap<String, RelationHandle> ();
		for (String name : signatures.keySet()) {
			RelationSignature sign = signatures.get(name);
			handles.put(name, dump.addRelation(sign));
		}
		passFile(new LineProcessor() {
			public void processLine(String keyWord, String name, String[] tokens) {
				if (keyWord.equals(TUPLE_KEYWORD)) {
					RelationHandle handle = handles.get(name);
					// The first pass reported tuples of unknown relations and of the wrong length.
					if (handle == null || tokens.length != signatures.get(name).getTypes().length) return;
					handle.addTuple(tokens);
				}
			}
		}, cancellation);
		dump.copyToRepository(managerInstancesProvider.getRelationsRepository());
	}
	
	
	/**
	 * keyWord, name and tuple hold the open section, which is handed to the processor when the
	 * next header starts or the file ends. Lines are trimmed and those starting with "#" are
	 * ignored. Cancellation is checked before each line is read.
	 */
	private void passFile (LineProcessor processor, Cancellation cancellation) {
		// The reader is closed also when the pass is cancelled or the processor throws.
		try (BufferedReader in = new BufferedReader(new FileReader(dumpPath))) {
			String[] keywords = {SIGNATURE_KEYWORD, TUPLE_KEYWORD};
			String line;
			List<String> tuple = null;
			String keyWord = null, name = null;
			while (true) {
				cancellation.checkCancelled();
				if ((line = in.readLine()) == null) break;
				line = line.trim();
				if (line.startsWith("#")) continue; //$NON-NLS-1$
				int i;
				for (i = 0; i < keywords.length; i++) {
					if (line.startsWith(keywords[i])) {
						if (keyWord != null) {
							processor.processLine(keyWord, name, ArrayUtil.toStringArray(tuple));
						}
						keyWord = keywords[i];
						// Drops the keyword, the space after it and the last character: "$tuple
						// edges:" gives "edges".
						name = line.substring(keywords[i].length() + 1, line.length() - 1);
						tuple = new ArrayList<String> ();
						break;
					}
				}
				// Any other line, including a blank one (kept as an empty value), is a value of
				// the current section; lines before the first header belong to none and are skipped.
				if (i == keywords.length && tuple != null) tuple.add(line);
			}
			if (keyWord != null) {
				processor.processLine(keyWord, name, ArrayUtil.toStringArray(tuple));
			}
		} catch (IOException e) {
			uiCallback.showError(Messages.getString(RelationsTextDump.class.getName()+"-8") + dumpPath + "\"", e, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	/**
	 * Receives one section: its keyword, relation name and value lines.
	 */
	private interface LineProcessor {
		void processLine (String keyWord, String signName, String[] tokens);
	}
	
	
}
