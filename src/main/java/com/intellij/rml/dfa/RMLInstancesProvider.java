package com.intellij.rml.dfa;

import com.intellij.rml.dfa.relations.BDDRelationsManager;
import com.intellij.rml.dfa.relations.IRelationsManager;
import com.intellij.rml.dfa.repositories.RelationsRepository;
import com.intellij.rml.dfa.summaries.WrongAttributeException;
import com.intellij.rml.dfa.symtable.SymbolTable;
import com.intellij.rml.dfa.ui.Messages;
import com.intellij.rml.dfa.ui.UICallback;
import com.intellij.rml.dfa.ui.UIInstancesProvider;

/**
 * The instances that dumps and visitors share: one symbol table, one relations manager and one
 * repository, created here, and the UI callback of the given UIInstancesProvider.
 */
public class RMLInstancesProvider {
    private final UIInstancesProvider uiInstancesProvider;
    private final SymbolTable symbolTable;
    private final IRelationsManager relationsManager;
    private final RelationsRepository relationsRepository;

    public RMLInstancesProvider(UIInstancesProvider uiInstancesProvider) {
        this.uiInstancesProvider = uiInstancesProvider;
        symbolTable = new SymbolTable();
        relationsManager = new BDDRelationsManager();
        relationsRepository = new RelationsRepository();
    }

    public SymbolTable getSymbolTable() {
        return symbolTable;
    }

    public IRelationsManager getRelationsManager() {
        return relationsManager;
    }

    public RelationsRepository getRelationsRepository() {
        return relationsRepository;
    }

    public UICallback getUICallback() {
        return uiInstancesProvider.getUICallback();
    }

    /**
     * Tells the user that a tuple was skipped, with the exception's message and the compilation
     * unit, which is null for dumps that have none.
     */
    public void showWrongAttributeWarning(WrongAttributeException e, String compilationUnit) {
        String message = Messages.getString(RMLInstancesProvider.class.getName() + "-0") + e.getMessage(); //$NON-NLS-1$
        if (compilationUnit != null) {
            message += Messages.getString(RMLInstancesProvider.class.getName() + "-1") + compilationUnit + "\""; //$NON-NLS-1$ //$NON-NLS-2$
        }
        getUICallback().showError(message, false);
    }
}
