/*
 * Page that lets the user choose one alias when the certificate data holds several. The chosen
 * alias is stored on the shared context before the default next rebuilds the entry, and going back
 * clears it again.
 */
package com.norsator.symmetric.console.ui.wizard.cert;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.select.Select;

import java.util.List;

public class AliasScreen extends AbstractImportCertWizardScreen {

    private static final long serialVersionUID = 1L;
    
    protected Select<String> aliasSelect;
    
    public AliasScreen(ImportCertWizard wizard, IUIController controller, List<String> aliases) {
        super(wizard, controller, "Select which certificate to import");
        
        // Sorted in natural order, and the first alias is preselected, so the list must not be
        // empty.
        aliases.sort(null);
        aliasSelect = new Select<>();
        aliasSelect.setItems(aliases);
        aliasSelect.setLabel("Alias");
        aliasSelect.setEmptySelectionAllowed(false);
        aliasSelect.setValue(aliases.get(0));
        aliasSelect.setWidth("250px");
        aliasSelect.focus();
        add(aliasSelect);
    }

    @Override
    public AbstractImportCertWizardScreen next() {
        context.setAlias(aliasSelect.getValue());
        return super.next();
    }
    
    @Override
    public boolean last() {
        context.setAlias(null);
        return true;
    }

}
