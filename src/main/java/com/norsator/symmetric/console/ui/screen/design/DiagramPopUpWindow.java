/*
 * Modal dialog, 1200 by 600 pixels, whose content is chosen by the type string, with params
 * carrying what each kind of content needs. A null type refreshes the given component as an IView
 * with all params and embeds it. The type form wraps the component in a closeable tab. The other
 * handled types build a configuration panel, call init and then onRefresh, and embed it. The type
 * tableSummary, or any type not handled, leaves the layout empty.
 */
package com.norsator.symmetric.console.ui.screen.design;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.screen.configure.FileRoutingEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.ParameterEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.TableRoutingEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.TransformEditPanel;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

/**
 * Class to encapsulate the creation of different dialogs
 * used in the diagram.
 */
public class DiagramPopUpWindow extends Dialog {
    private static final long serialVersionUID = 1L;

    /**
     * params must fit the type: form needs a String then an Icon, parameter uses only params[0],
     * and the panel types get the whole array. A mismatch fails with ClassCastException or
     * ArrayIndexOutOfBoundsException.
     */
    public DiagramPopUpWindow(IUIController controller, String type, Component component, Object... params) {
        
        setModal(true);
        setHeight("600px");
        setWidth("1200px");
        VerticalLayout wrapperLayout = new VerticalLayout();
        wrapperLayout.setSizeFull();
        wrapperLayout.setSpacing(true);
        wrapperLayout.setMargin(true);
        // it is expected that the calling component implements refreshable
        if (type == null) {            
            ((IView) component).onRefresh(params);            
            wrapperLayout.add(component);
        } else if (type.equals("form")) {
            // The component argument becomes the tab body, titled by params[0] with icon
            // params[1].
            TabbedApplicationPanel tabPanel = new TabbedApplicationPanel();
            tabPanel.addCloseableTab((String) params[0], (Icon) params[1], component);
            wrapperLayout.add(tabPanel);
        } else if(type.equals("parameter")) {
            // The panel's description text goes through controller.getMessage, and only the first
            // param reaches its onRefresh.
            ParameterEditPanel parameterPanel = new ParameterEditPanel(controller, controller.getMessage("The following list of parameters can be modified to configure SymmetricDS or tune performance."));            
            parameterPanel.init();
            parameterPanel.onRefresh(params[0]);
            wrapperLayout.add(parameterPanel);
        } else if(type.equals("tableRouting")) {
            // Gets the whole params array, as do the transform and file routing panels.
            TableRoutingEditPanel trPanel = new TableRoutingEditPanel(controller);
            trPanel.init();
            trPanel.onRefresh(params);
            wrapperLayout.add(trPanel);
        } else if(type.equals("transforms")) {
            TransformEditPanel transformPanel = new TransformEditPanel(controller);
            transformPanel.init();
            transformPanel.onRefresh(params);
            wrapperLayout.add(transformPanel);
        } else if(type.equals("tableSummary")) {
        } else if(type.equals("fileSummary")) {
            FileRoutingEditPanel fileRoutingPanel = new FileRoutingEditPanel(controller);
            fileRoutingPanel.init();
            fileRoutingPanel.onRefresh(params);
            wrapperLayout.add(fileRoutingPanel);
        }
        
        // now add the wrapped layout
        add(wrapperLayout);
    }
}
