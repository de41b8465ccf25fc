/*
 * Names a relation and accepts tuples as strings; subclasses decide how the values are stored.
 */
package com.intellij.rml.dfa.relations.dump;

public abstract class RelationHandle {
	private final String name;
	
	public RelationHandle (String name) {
		this.name = name; 
	}
	
	public String getName() {
		return name;
	}
	
	public abstract void addTuple(String... attrs);
}
