/*
 * Base layout for every compare wizard screen, holding the controller, the owning wizard and the
 * shared wizard context. The constructor adds an optional sub-header and an optional description
 * label. The interface defaults hide and disable every button, do nothing on select or finish,
 * return false from last and return null from next, so a subclass overrides only what it uses. A
 * shared helper filters trigger histories.
 */
package com.norsator.symmetric.console.ui.wizard.compare;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCompareScreen extends VerticalLayout implements ICompareWizardScreen {
    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private CompareWizard compareWizard;

    protected IUIController controller;

    protected CompareWizardContext wizardContext;

    public AbstractCompareScreen(CompareWizard wizard, IUIController controller, String titleKey, String descriptionKey,
            CompareWizardContext properties) {
        this.controller = controller;
        this.compareWizard = wizard;
        setSpacing(true);
        getStyle().set("margin", "0");
        getStyle().set("padding-bottom", "0");
        setSizeFull();
        if (titleKey != null) {
            add(UiUtils.createSubHeader(controller, titleKey));
        }
        // A null key adds no label, while a blank key adds an empty label instead of looking up a
        // message.
        if (descriptionKey != null) {
            add(new Label(StringUtils.isBlank(descriptionKey) ? "" : controller.getMessage(descriptionKey)));
        }
        this.wizardContext = properties;
    }

    public CompareWizard getCompareWizard() {
        return compareWizard;
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public boolean isFinishEnabled() {
        return false;
    }

    @Override
    public boolean isLastVisible() {
        return false;
    }

    @Override
    public boolean isLastEnabled() {
        return false;
    }

    @Override
    public boolean isNextVisible() {
        return false;
    }

    @Override
    public boolean isNextEnabled() {
        return false;
    }

    @Override
    public boolean isSelectAllVisible() {
        return false;
    }

    @Override
    public boolean isSelectNoneVisible() {
        return false;
    }

    @Override
    public void selectAll() {
    }

    @Override
    public void selectNone() {
    }

    @Override
    public void finish() {
    }

    /**
     * CompareWizard.lastScreen goes back only when this returns true, so by default Previous
     * leaves the screen in place.
     */
    @Override
    public boolean last() {
        return false;
    }

    @Override
    public boolean isDoNotShowVisible() {
        return false;
    }

    /**
     * CompareWizard.nextScreen ignores a null screen, so by default Next keeps the current screen
     * showing.
     */
    @Override
    public ICompareWizardScreen next() {
        return null;
    }

    @Override
    public void show(boolean isPreviousScreen) {
    }

    /**
     * Returns the active trigger histories, leaving out the ones for SymmetricDS's own tables.
     */
    protected List<TriggerHistory> getActiveTriggerHistories() {
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
        // With db.metadata.ignore.case set, names that differ only in letter case also match, for
        // example abc_node against ABC_NODE; otherwise only exact matches are removed.
        boolean ignoreCase = controller.getSymmetricEngine().getParameterService().is("db.metadata.ignore.case");
        Set<String> symTables = TableConstants.getTables(controller.getSymmetricEngine().getParameterService().getTablePrefix());
        // The histories are copied into a new list, so removing entries leaves the list returned
        // by the service untouched.
        List<TriggerHistory> histories = new ArrayList<>(triggerRouterService.getActiveTriggerHistories());
        Iterator<TriggerHistory> iter = histories.iterator();
        while (iter.hasNext()) {
            TriggerHistory hist = iter.next();
            for (String symTable : symTables) {
                if (hist.getSourceTableName().equals(symTable)
                        || (ignoreCase && hist.getSourceTableName().equalsIgnoreCase(symTable))) {
                    iter.remove();
                    // Break after removing, because calling remove twice for the same element
                    // would throw IllegalStateException.
                    break;
                }
            }
        }
        return histories;
    }
}
