/*
 * Provides the shared base for load-wizard screens: a full-size vertical layout that shows an
 * optional header and description and keeps the wizard, the controller and the shared
 * LoadWizardContext. It answers every ILoadWizardScreen query with false, null or a no-op, so
 * subclasses override only what they use. Two helpers read the context and the engine: one decides
 * whether a full load comes from a source node on an older version, and the other lists active
 * trigger histories without the engine's own tables.
 */
package com.norsator.symmetric.console.ui.wizard.load;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoadDataScreen extends VerticalLayout implements ILoadWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Built from getClass(), so the logger is named after the concrete subclass rather than this
     * base.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    private LoadDataWizard loadDataWizard;

    protected IUIController controller;

    /**
     * Subclasses read earlier choices from this context, write their own into it, and pass it on
     * to the screens they create.
     */
    protected LoadWizardContext wizardContext;

    public AbstractLoadDataScreen(LoadDataWizard wizard, final IUIController controller, String titleKey,
            String descriptionKey, LoadWizardContext properties) {

        this.controller = controller;

        this.loadDataWizard = wizard;

        setSpacing(true);
        getStyle().set("margin", "0");
        getStyle().set("padding-bottom", "0");

        setSizeFull();
        // A null key skips the header or label entirely, while a blank description key still adds
        // an empty label without a message lookup.
        if (titleKey != null) {
            add(UiUtils.createSubHeader(controller, titleKey));
        }
        if (descriptionKey != null) {
            add(new Label(StringUtils.isBlank(descriptionKey) ? "" : controller.getMessage(descriptionKey)));
        }
        wizardContext = properties;
    }

    public LoadDataWizard getLoadDataWizard() {
        return loadDataWizard;
    }

    /**
     * The defaults below hide and disable every option and make each action a no-op, and next()
     * returns null.
     */
    public boolean isFinishVisible() {
        return false;
    }

    public boolean isFinishEnabled() {
        return false;
    }

    public boolean isLastVisible() {
        return false;
    }

    public boolean isLastEnabled() {
        return false;
    }

    public boolean isNextVisible() {
        return false;
    }

    public boolean isNextEnabled() {
        return false;
    }

    public boolean isSelectAllVisible() {
        return false;
    }

    public boolean isSelectNoneVisible() {
        return false;
    }

    public void selectAll() {
    }

    public void selectNone() {
    }

    public void finish() {
    }

    public boolean last() {
        return false;
    }

    public boolean isDoNotShowVisible() {
        return false;
    }

    public ILoadWizardScreen next() {
        return null;
    }

    public void show(boolean isPreviousScreen) {

    }

    /**
     * True only when three things hold. The load counts as full, with a null flag treated as full
     * and the null check short-circuiting before unboxing. The sole target node equals the local
     * identity. At least one source node's version is reported by Version as older than minor
     * release 3.8. For example, two target nodes or a flag of false yield false without any
     * version check.
     */
    public boolean isReceiveFromLegacyNode() {
        boolean isLegacy = false;
        if (wizardContext.isFullLoad() == null || wizardContext.isFullLoad()) {
            final Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            if (wizardContext.getTargetNodes().size() == 1 && wizardContext.getTargetNodes().get(0).equals(identity)) {
                for (final Node node : wizardContext.getSourceNodes()) {
                    if (Version.isOlderMinorVersion(node.getSymmetricVersion(), "3.8")) {
                        isLegacy = true;
                        break;
                    }
                }
            }
        }
        return isLegacy;
    }

    protected List<TriggerHistory> getActiveTriggerHistories() {

        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();

        boolean ignoreCase = controller.getSymmetricEngine().getParameterService().is("db.metadata.ignore.case");
        Set<String> symTables = TableConstants.getTables(
                controller.getSymmetricEngine().getParameterService().getTablePrefix());
        // Copied into a new list so that the iterator removal below changes only this copy and not
        // the list the service returned.
        List<TriggerHistory> histories = new ArrayList<>(triggerRouterService.getActiveTriggerHistories());
        // REMOVE loading SymmetricDS tables
        Iterator<TriggerHistory> iter = histories.iterator();
        while (iter.hasNext()) {
            TriggerHistory hist = iter.next();
            boolean found = false;
            for (String symTable : symTables) {
                // An exact name match always removes the history; a match that differs only in
                // letter case removes it only when db.metadata.ignore.case is set.
                if (hist.getSourceTableName().equals(symTable) || (ignoreCase &&
                        hist.getSourceTableName().equalsIgnoreCase(symTable))) {
                    found = true;
                    break;
                }
            }
            if (found) {
                iter.remove();
            }
        }

        return histories;
    }

}
