/*
 * Holds relations in a fixed index order, each created empty from a signature and filled through a
 * handle that turns string values into integer attributes. Dumps with the same relations in the
 * same order can be united index by index or rebuilt as incremental relations. Serialization
 * splits names from relations: serialize writes the names, getSerializeableRelations hands out the
 * relations, and deserialize pairs them again by position.
 */
package com.intellij.rml.dfa.relations.dump;

import com.intellij.rml.dfa.Cancellation;
import com.intellij.rml.dfa.RMLInstancesProvider;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.relations.IRelation;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.relations.RelationSignature;
import com.intellij.rml.dfa.repositories.RelationsRepository;
import com.intellij.rml.dfa.summaries.DFAInternalException;
import com.intellij.rml.dfa.summaries.WrongAttributeException;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RelationDump implements Dump, Serializable {
	private static final long serialVersionUID = -8370122741507692261L;
	
	private final RMLInstancesProvider managerInstancesProvider;
	/**
	 * Parallel to relations: entry i is the name of the relation at index i.
	 */
	private List<String> relnames;
	private List<RelationHandleImpl> relations;
	private final SymbolTable symTab;
	private final IRelationsManager relationsManager;
	/**
	 * Passed to attribute warnings; stays null when built by the one-argument constructor or by
	 * deserialize.
	 */
	private String compilationUnit;
	
	public RelationDump (RMLInstancesProvider instances) {
		this.symTab = instances.getSymbolTable();
		relations = new ArrayList <RelationHandleImpl> ();
		relnames = new ArrayList <String> ();
		managerInstancesProvider = instances;
		relationsManager = managerInstancesProvider.getRelationsManager();
	}
	
	public RelationDump (String compilationUnit, RMLInstancesProvider instancesProvider) {
		this (instancesProvider);
		this.compilationUnit = compilationUnit;
	}


	/**
	 * The handle's index is the list size before the add, so it equals the handle's own position.
	 */
	public RelationHandle addRelation(RelationSignature sig) {
		RelationHandleImpl handle = new RelationHandleImpl(sig, relations.size());
		relations.add(handle);
		relnames.add(sig.getName());
		return handle;
	}
	

	/**
	 * An empty dump adopts the other dump's name list and relation objects, which both dumps then
	 * share; otherwise relations are paired by index, so their count and order must match.
	 */
	public void unite (RelationDump bd, Cancellation cancellation) {
		if (relations.size() == 0) {
			relnames = bd.relnames;
			relations = new ArrayList <RelationHandleImpl> ();
			for (int i = 0; i < bd.relations.size(); i++) {
				relations.add (new RelationHandleImpl (bd.relations.get(i),i));
			}
			return;
		}
			
		if (relations.size() != bd.relations.size()) {
			throw new DFAInternalException (Messages.getString(RelationDump.class.getName() + "-0"));  //$NON-NLS-1$
		}
		for (int i = 0; i < relations.size(); i++) {
			IRelation rel1 = relations.get(i).relation;
			IRelation rel2 = bd.relations.get(i).relation;
			relations.get(i).relation = rel1.unite(rel2, cancellation);
			// The old relation is killed only after the union exists; the other dump's relation is
			// left alive.
			rel1.kill();
		}
	}
	
	
	public void copyToRepository (RelationsRepository rep) {
		for (RelationHandleImpl rh : relations) {
			rep.addRelation(rh.getName(), rh.relation);
		}
	}
	
	
	/**
	 * Relation i pairs with relation i of addD and subD, or with an empty relation of its domains
	 * when that dump is empty; this dump is changed in place and returned.
	 */
	public RelationDump incrementalize(RelationDump addD, RelationDump subD) {
		for (int i = 0; i < relations.size(); i++) {
			RelationHandleImpl r = relations.get(i);
			IRelation rel = r.relation;
			IRelation add = addD.relations.isEmpty() ? relationsManager.makeEmptyRelation(rel
					.getDomains()) : addD.relations.get(i).relation;
			IRelation sub = subD.relations.isEmpty() ? relationsManager.makeEmptyRelation(rel
					.getDomains()) : subD.relations.get(i).relation;
			IRelation subR = relationsManager.makeSubIncrementalRelation(rel, add, sub, null);
			relations.set(i, new RelationHandleImpl(r.getName(), subR, i));
		}
		return this; 	
	}	
	
	/**
	 * Order matches the handle indices, which is the order deserialize expects to find them in its
	 * storage array.
	 */
	public IRelation[] getSerializeableRelations () {
		IRelation [] rels = new IRelation[relations.size()];
		for (int i = 0; i < rels.length; i++) rels[i] = relations.get(i).relation; 
		return rels;
	}
	

    /**
     * Writes the name list and then each handle's name; relation contents go out through
     * getSerializeableRelations instead.
     */
    public void serialize(ObjectOutputStream os) throws IOException {
		os.writeObject(relnames);

		for (RelationHandleImpl rh : relations) {
			os.writeObject(rh.getName());
		}
    }
    
    /**
     * Takes relations from consecutive slots of relationStorage: position 4 with three names uses
     * slots 4, 5 and 6.
     */
    public static RelationDump deserialize(ObjectInputStream is, IRelation[] relationStorage, int position, RMLInstancesProvider managerInstancesProvider) throws IOException, ClassNotFoundException {
		RelationDump result = new RelationDump(null, managerInstancesProvider);
		result.relnames = (List) is.readObject();
		for (int i = 0; i < result.relnames.size(); i++) {
			String s = (String) is.readObject();
			result.relations.add(result.new RelationHandleImpl(s, relationStorage[position++], i));
		}
		return result;
	}
	
	private class RelationHandleImpl extends RelationHandle {
		IRelation relation;
		DomainType[] types;
		int index;

		RelationHandleImpl(RelationSignature signature, int index) {
			super (signature.getName());
			this.index = index;
			this.types = signature.getTypes();
			relation = relationsManager.makeEmptyRelation(types);
		}

		/**
		 * Shares rh's relation object and type array.
		 */
		RelationHandleImpl(RelationHandleImpl rh, int index) {
			super(rh.getName());
			this.index = index;
			this.types = rh.types;
			relation = rh.relation;
		}
		
		RelationHandleImpl (String name, IRelation relation, int index) {
			super (name);
			this.index = index;
			this.relation = relation;
			types = relation.getDomainTypes();
		}
		
		/**
		 * Integer domains parse the value as a decimal number; other domains look it up in the
		 * symbol table.
		 */
		public void addTuple(String[] s) {
			if (s.length != types.length) {
				throw new DFAInternalException(Messages.getString(RelationDump.class.getName() + "-1"));  //$NON-NLS-1$
			}
			try {
				int[] attrs = new int[s.length];
				for (int i = 0; i < attrs.length; i++) {
					if (types[i].isIntegerType()) {
						attrs[i] = Integer.parseInt(s[i]);
					} else {
						attrs[i] = symTab.getAttributeInt(types[i], s[i]);
					}
				}
				// addTuple yields a new relation, and the old one is killed only after the new one
				// exists. On WrongAttributeException, or a value of an integer domain that is no
				// number, the tuple is skipped and the relation stays unchanged.
				IRelation oldRelation = relation;
				relation = relation.addTuple(attrs);
				oldRelation.kill();
			} catch (WrongAttributeException e) {
				managerInstancesProvider.showWrongAttributeWarning(e, compilationUnit);
			} catch (NumberFormatException e) {
				managerInstancesProvider.showWrongAttributeWarning(new WrongAttributeException(e.getMessage()), compilationUnit);
			}
		}
	}
}
