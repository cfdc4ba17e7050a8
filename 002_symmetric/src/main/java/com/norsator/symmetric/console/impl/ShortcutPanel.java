/*
 * Builds a dashboard panel of quick-link rows under a "Shortcuts" header. The constructor adds up
 * to three clickable rows: Add Database, Add Table(s) and Load Data. Each row is added only if the
 * console user has write privilege for its named feature. A click on a row opens its dialog or
 * wizard only when the controller's license check returns false. Because the links are static and
 * built once in the constructor, the start, refresh and stop hooks do nothing.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;

import org.norsator.symmetric.ISymmetricEngine;

import com.norsator.symmetric.console.ui.common.ConsoleController;

@SuppressWarnings("serial")
public class ShortcutPanel extends DashboardPanel {

    private static final long serialVersionUID = 1L;

    Span description = new Span("Quick links to common tasks");

    /**
     * Instantiates a ShortcutPanel
     * 
     * @param controller The consoleController reference
     */
    public ShortcutPanel(ConsoleController controller) {
        super("Shortcuts", controller);
        
        this.contentLayout.setSpacing(false);
        
        // Rows are added in the order nodes, tables, load data, and each one can be absent, so a
        // user with none of the three privileges sees an empty list under the header.
        VerticalLayout shortcutLayout = new VerticalLayout();
        displayAddNodes(shortcutLayout);
        displayAddTables(shortcutLayout);
        displayLoadData(shortcutLayout);
        shortcutLayout.addClassName("shortcut-layout");
        shortcutLayout.setSpacing(false);
        shortcutLayout.setMargin(false);

        HorizontalLayout columnHeader = new HorizontalLayout();
        columnHeader.setWidth("100%");
        HorizontalLayout header = createInfoHeader("Shortcuts", description, new Icon(VaadinIcon.MAGIC));
        columnHeader.add(header);
        columnHeader.setSpacing(false);

        contentLayout.add(columnHeader, shortcutLayout);
        // Expanding the shortcut list gives it the space left below the header row.
        contentLayout.expand(shortcutLayout);
        contentLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, columnHeader);
        
       
    }

    public void displayAddNodes(VerticalLayout layout) {
        
        // The privilege is checked once, at construction, so a later change to the user's
        // privileges does not add or remove the row until a new panel is built.
        if (controller.getConsoleUser().hasPrivilegeWrite("Add Node")) {
            HorizontalLayout headerLayout = createInfoHeader(
                    "Add Database", new Span("Setup a database to sync"), new Icon(VaadinIcon.DATABASE));

            layout.add(headerLayout);
            
            // The intersection cast with Serializable makes the lambda serializable, so the
            // listener can be stored with the component in a serialized session.
            headerLayout.addClickListener((ComponentEventListener<ClickEvent<HorizontalLayout>> & Serializable) event -> {
                // The arguments differ from those used by the other two rows, and the dialog opens
                // only when this call returns false.
                if (!controller.checkLicenseViolations(true, 0)) {
                    new NodeSetupDialog(controller, null, false, false).open();
                }
            });
        }

    }
    
    public void displayAddTables(VerticalLayout layout) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Quick Config")) {
            HorizontalLayout headerLayout = createInfoHeader(
                    "Add Table(s)", new Span("Configure table(s) to sync"), new Icon(VaadinIcon.TABLE));
            
            layout.add(headerLayout);
            
            headerLayout.addClickListener((ComponentEventListener<ClickEvent<HorizontalLayout>> & Serializable) event -> {
                // Both Add Table(s) and Load Data pass the same license-check arguments, so any
                // case that blocks one also blocks the other.
                if (!controller.checkLicenseViolations(false, 1)) {
                    QuickConfigWizard window = new QuickConfigWizard(controller, false, false) {
                        private static final long serialVersionUID = 1L;
        
                        @Override
                        public void close() {
                            super.close();
                        }
                    };
                    window.open();
                }
            });
        }
    }

   
    public void displayLoadData(VerticalLayout layout) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Load Data")) {
            HorizontalLayout headerLayout = createInfoHeader(
                    "Load Data", new Span("Get in sync with a data load"), new Icon(VaadinIcon.EXCHANGE));

            layout.add(headerLayout);
            
            headerLayout.addClickListener((ComponentEventListener<ClickEvent<HorizontalLayout>> & Serializable) event -> {
                if (!controller.checkLicenseViolations(false, 1)) {
                    DataLoadWizard wizard = new DataLoadWizard(controller, null, null, null, false);
                    wizard.open();
                }
            });
        }
    }
    
    /**
     * Start, refresh and stop have nothing to update because the rows do not depend on engine
     * state.
     */
    @Override
    public void start() {
        // nothing to do
    }

    @Override
    public void refresh(ISymmetricEngine engine) {
        // nothing to do
        
    }

    @Override
    public void stop() {
        // nothing to do
    }

}
