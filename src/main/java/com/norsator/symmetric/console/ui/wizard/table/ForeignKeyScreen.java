/*
 * Shows a wizard step that lists the parent tables that foreign keys point to but that are not yet
 * selected for replication, and adds them to the selection held by the previous trigger-router
 * screen. Going forward adds the tables to that screen's selectedTables and then hands off to its
 * next(). Going back removes them again. The previous screen is found through the window's screen
 * history, so this screen must come directly after a TriggerRouterScreen.
 */
package com.norsator.symmetric.console.ui.wizard.table;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.norsator.db.model.Table;

public class ForeignKeyScreen extends AbstractAddTablesWizardScreen {
    private static final long serialVersionUID = 1L;
    
    private Collection<Table> missingTables;
    
    public ForeignKeyScreen(AddTablesWizard window, IUIController controller, AddTablesWizardContext context,
            Collection<Table> missingTables) {
        super(controller, context, controller.getMessage("Missing Foreign Key Parent Tables"), null);
        setWindow(window);
        this.missingTables = missingTables;
        Span descriptionSpan = new Span(controller.getMessage("The following parent tables are not configured for replication. These tables will be added to replication in order to prevent foreign key constraint errors."));
        // distinct() works on the fully qualified names, so a parent table that several child
        // tables point to is listed only once.
        FlexLayout missingTableLayout = UiUtils.createItemLayout(controller, missingTables.stream().map(t -> t.getFullyQualifiedTableName()).distinct().collect(Collectors.toList()), null, 250);
        add(descriptionSpan, missingTableLayout);
    }
    
    @Override
    public boolean isFinishVisible() {
        return false;
    }
    
    @Override
    public IWizardScreen next() {
        TriggerRouterScreen triggerRouterScreen = getTriggerRouterScreen();
        // The tables are added before delegating, so the trigger-router screen's next() builds the
        // following screen from the enlarged selection.
        triggerRouterScreen.selectedTables.addAll(missingTables);
        return triggerRouterScreen.next();
    }
    
    @Override
    public boolean last() {
        // This undoes the addAll in next(), so going back leaves the trigger-router selection as
        // the user built it.
        getTriggerRouterScreen().selectedTables.removeAll(missingTables);
        return true;
    }
    
    private TriggerRouterScreen getTriggerRouterScreen() {
        List<IWizardScreen> screenHistory = getWindow().screenHistory;
        // The last history entry is taken to be this screen, so the entry before it must be the
        // TriggerRouterScreen. Any other type makes the cast throw ClassCastException.
        return (TriggerRouterScreen) screenHistory.get(screenHistory.size() - 2);
    }
}
