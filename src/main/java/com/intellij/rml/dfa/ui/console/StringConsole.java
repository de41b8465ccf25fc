/*
 * A Console that accumulates all output in a StringBuffer; getContent reads it back and clear
 * starts over with an empty buffer.
 */
package com.intellij.rml.dfa.ui.console;

import com.intellij.rml.dfa.atttributes.Attribute;
import com.intellij.rml.dfa.domains.DomainType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class StringConsole implements Console {

    protected StringBuffer buffer;
    
    public StringConsole() {
        this.buffer = new StringBuffer();
    }

    public StringConsole(String content) {
        this.buffer = new StringBuffer(content);
    }
    
    public void clear() {
        this.buffer = new StringBuffer();
    }

	@Override
	public void print(String value) {
		this.buffer.append(value);
	}

	@Override
	public void println() {
		this.buffer.append('\n');
	}

	@Override
	public void println(String value) {
		this.buffer.append(value);
		this.buffer.append('\n');
	}

	@Override
	public int printAttribute(Attribute attribute, DomainType domainType, @Nullable List<Integer> dependencies) {
		// Appends the attribute's toString and reports its length, ignoring the domain type and
		// dependencies, so columns align on the plain text.
		this.buffer.append(attribute);
		return attribute.toString().length();
	}

	@Override
	public String getContent() {
		return buffer.toString();
	}
	
}
