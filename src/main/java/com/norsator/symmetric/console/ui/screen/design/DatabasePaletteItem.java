/*
 * A palette button that shows a 48x48 database icon above the database name and remembers which
 * DatabaseType it stands for, for click and drag handlers to read.
 */
package com.norsator.symmetric.console.ui.screen.design;

import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.DatabaseType;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.theme.lumo.Lumo;

public class DatabasePaletteItem extends Button {
    private static final long serialVersionUID = 1L;

    DatabaseType databaseType;

    public DatabasePaletteItem(DatabaseType databaseType, String imageName) {
        setSizeFull();
        setDatabaseType(databaseType);
        addClassName("hidefocus");

        VerticalLayout buttonLayout = new VerticalLayout();
        Image image = null;
        // Needs a current UI, so the item must be built during a UI request. The theme is checked
        // once at construction, so a later theme switch keeps the old icon. For example, imageName
        // "mysql" under the dark theme gives "/icons/databases/mysql-48x48-dark.png", and
        // "/icons/databases/mysql-48x48.png" otherwise.
        if (UI.getCurrent().getElement().getThemeList().contains(Lumo.DARK)) {
            image = new Image("/icons/databases/" + imageName + "-48x48-dark.png", "");
        } else {
            image = new Image("/icons/databases/" + imageName + "-48x48.png", "");
        }

        Span span = new Span(databaseType.getName());

        buttonLayout.add(image, span);
        buttonLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, image, span);
        // Passing the whole layout as the icon stacks the image and label vertically inside the
        // button.
        setIcon(buttonLayout);
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

}
