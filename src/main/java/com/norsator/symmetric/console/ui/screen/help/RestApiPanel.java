/*
 * Shows the REST API screen: each refresh rebuilds the content, embedding the Swagger UI in an
 * iframe when the "rest.api.enable" parameter is on, or otherwise showing a warning with an Enable
 * button. Confirming the button's dialog saves the parameter as true under the current user and
 * swaps in the iframe directly. init is empty, so the content is produced only by onRefresh.
 */
package com.norsator.symmetric.console.ui.screen.help;

import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.security.RestApiKeyFilter;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class RestApiPanel extends UIVerticalLayout implements IView, ITitled {
    final Logger logger = LoggerFactory.getLogger(getClass());
    
    private static final long serialVersionUID = 1L;
    
    protected IParameterService parameterService;

    public RestApiPanel(IUIController controller) {
        super(controller,
                null,
                "Call REST API operations to manage this server or test functionality.");
        parameterService = controller.getSymmetricEngine().getParameterService();
    }

    @Override
    public void init() {
    }

    @Override
    public String getTitleKey() {
        return "REST API";
    }

    @Override
    public void onRefresh(Object... params) {
        // Clearing first keeps repeated refreshes from stacking a second frame or warning.
        content.removeAll();
        
        // Runs on every refresh, before the enable flag is checked.
        RestApiKeyFilter.loadRestProperties();

        if (parameterService.is("rest.api.enable")){
            content.add(getSwaggerFrame());
        } else {
            HorizontalLayout hlay = new HorizontalLayout();
            Span warningSpan = new Span("REST API is not enabled.");
            warningSpan.setClassName("v-label-marked");
            hlay.add(warningSpan);
            hlay.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, warningSpan);
            Button button = new Button("Enable");
            button.addClickListener(event -> {
                new ConfirmDialog(controller.getMessage("Confirm"),
                        "Enable the REST API?", controller.getMessage("Ok"),
                        confirmEvent -> {
                            // The parameter is saved under the current user's id before the frame
                            // replaces the warning.
                            parameterService.saveParameter("rest.api.enable", Boolean.TRUE.toString(), controller.getConsoleUser().getUserId());
                            content.removeAll();
                            content.add(getSwaggerFrame());
                        }, controller.getMessage("Cancel"), e -> {
                        }).open();
            });
            hlay.add(button);
            content.add(hlay);
        }
    }
    
    protected IFrame getSwaggerFrame() {
        IFrame e = new IFrame();
        UI.getCurrent().getPage().fetchCurrentURL(url -> {
            // The page URL arrives asynchronously, so src is set after the frame is returned;
            // every "/app" in the path is replaced, e.g. "/console/app" becomes
            // "/console/swagger-ui/index.html#/rest-service".
            e.setSrc(url.getPath().replace("/app", "/swagger-ui/index.html#/rest-service"));
        });        
        e.setSizeFull();
        return e;
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }
}
