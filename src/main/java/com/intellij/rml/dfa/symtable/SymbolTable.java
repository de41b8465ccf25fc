package com.intellij.rml.dfa.symtable;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;
import com.intellij.rml.dfa.domains.DomainTypeManager;
import com.intellij.rml.dfa.summaries.WrongAttributeException;
import com.intellij.rml.dfa.ui.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers the attributes of each domain type from 0 in the order they are added, so that
 * relations can hold them as ints.
 */
public class SymbolTable {
    private final DomainTypeManager typeManager = new DomainTypeManager();
    private final Map<DomainType, Map<String, Integer>> numbers = new HashMap<DomainType, Map<String, Integer>>();
    private final Map<DomainType, List<Attribute>> attributes = new HashMap<DomainType, List<Attribute>>();

    public DomainTypeManager getTypeManager() {
        return typeManager;
    }

    public DomainType getDomainType(String name) {
        return typeManager.getDomainType(name);
    }

    /**
     * A key already held keeps its number. Both attribute modes number into the same table.
     */
    public void addAttribute(Attribute attribute, DomainType type, boolean globalAttributesMode) {
        Map<String, Integer> typeNumbers = numbers.computeIfAbsent(type, t -> new HashMap<String, Integer>());
        List<Attribute> typeAttributes = attributes.computeIfAbsent(type, t -> new ArrayList<Attribute>());
        if (!typeNumbers.containsKey(attribute.getKey())) {
            typeNumbers.put(attribute.getKey(), typeAttributes.size());
            typeAttributes.add(attribute);
        }
    }

    public int getAttributeInt(DomainType type, String key) throws WrongAttributeException {
        Integer number = numbers.getOrDefault(type, Map.of()).get(key);
        if (number == null) {
            throw new WrongAttributeException(Messages.getString(SymbolTable.class.getName() + "-0") + key //$NON-NLS-1$
                    + Messages.getString(SymbolTable.class.getName() + "-1") + type.getName() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return number;
    }

    /**
     * The attribute that getAttributeInt numbered as value.
     */
    public Attribute getAttribute(DomainType type, int value) {
        return attributes.get(type).get(value);
    }
}
