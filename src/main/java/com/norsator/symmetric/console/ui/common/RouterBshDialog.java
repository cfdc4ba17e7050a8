package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.html.Span;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * Edits a Bean Shell router expression, with the Bean Shell syntax check of BshDialog. With
 * showColumnNames it lists the columns of the tables the router serves, which the script reads as
 * variables.
 */
public class RouterBshDialog extends BshDialog {

    private static final long serialVersionUID = 1L;

    public RouterBshDialog(String title, String description, HasValue<?, String> formField, IUIController controller,
            String routerId, boolean showColumnNames) {
        super(title, description, formField, controller);
        if (showColumnNames) {
            Set<String> columnNames = getColumnNames(controller, routerId);
            if (!columnNames.isEmpty()) {
                fieldLayout.addComponentAtIndex(1, new Span(controller.getMessage("Columns") + ": "
                        + StringUtils.join(columnNames, ", ")));
            }
        }
    }

    /**
     * Upper-case names of the columns of every table whose trigger is linked to the router.
     */
    static Set<String> getColumnNames(IUIController controller, String routerId) {
        Set<String> columnNames = new TreeSet<String>();
        ISymmetricEngine engine = controller.getSymmetricEngine();
        if (engine == null || routerId == null) {
            return columnNames;
        }
        for (TriggerRouter triggerRouter : engine.getTriggerRouterService().getTriggerRouters(false)) {
            if (triggerRouter.getRouter() != null && routerId.equals(triggerRouter.getRouter().getRouterId())) {
                Trigger trigger = triggerRouter.getTrigger();
                Table table = engine.getDatabasePlatform().getTableFromCache(trigger.getSourceCatalogName(),
                        trigger.getSourceSchemaName(), trigger.getSourceTableName(), false);
                if (table != null) {
                    for (String name : table.getColumnNames()) {
                        columnNames.add(name.toUpperCase());
                    }
                }
            }
        }
        return columnNames;
    }

}
