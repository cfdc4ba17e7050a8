/*
 * Closing step of the certificate import: a yes/no radio group, defaulting to yes, asks whether
 * the imported certificate should be pushed to other nodes. On Next it either sends the
 * certificate, using the node list and parent lookup held in the shared context, and logs how many
 * nodes were skipped, or it logs that nothing was sent. In both cases it then closes the wizard
 * and runs the context's callback. The chosen option is recognised by comparing against the
 * localized yes text, so every such comparison must use the same message text.
 */
package com.norsator.symmetric.console.ui.wizard.cert;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.util.RemoteNodeUtils;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

public class SendScreen extends AbstractImportCertWizardScreen {
    private static final long serialVersionUID = 1L;
    
    protected RadioButtonGroup<String> optionGroup;
    
    public SendScreen(ImportCertWizard wizard, IUIController controller) {
        super(wizard, controller, "Send certificate to other nodes", 
                controller.getMessage("Would you like to send the imported certificate to other nodes and install it into their trusted "
                        + "keystores? This will help other nodes communicate with the %s node in the future. Note that the certificate cannot be "
                        + "sent to nodes that are running SymmetricDS 3.12.1 or earlier and it can be sent across a maximum of 2 group links.", 
                        controller.getSymmetricEngine().getEngineName()));
        
        // The null first argument leaves the group without a label. The two localized sentences
        // are the items themselves, so the group's value is one of these strings.
        optionGroup = new RadioButtonGroup<>(null, controller.getMessage("Yes, send the certificate to other nodes"),
                controller.getMessage("No, don't send the certificate to other nodes"));
        optionGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        optionGroup.setValue(controller.getMessage("Yes, send the certificate to other nodes"));
        add(optionGroup);
    }

    /**
     * True only when the selected item equals the localized yes text.
     */
    public boolean sentCert() {
        return optionGroup.getValue().equals(controller.getMessage("Yes, send the certificate to other nodes"));
    }
    
    @Override
    public boolean isFinishVisible() {
        return true;
    }
    
    @Override
    public AbstractImportCertWizardScreen next() {
        // Send the certificate to the other nodes if requested
        if (optionGroup.getValue().equals(controller.getMessage("Yes, send the certificate to other nodes"))) {
            RemoteNodeUtils.sendCert(controller, context.getNodeList(), context::getParent);
            // The counts are read from the context after the send call. Each warning is logged
            // only for a positive count, with singular wording when the count is exactly one.
            int tooFarAwayNodeCount = context.getTooFarAwayNodeCount();
            int tooOldNodeCount = context.getTooOldNodeCount();
    
            if (tooFarAwayNodeCount > 0) {
                if (tooFarAwayNodeCount == 1) {
                    log.warn("1 node was too many tiers away to be sent the imported certificate");
                } else {
                    log.warn("{} nodes were too many tiers away to be sent the imported certificate", tooFarAwayNodeCount);
                }
            }
            if (tooOldNodeCount > 0) {
                if (tooOldNodeCount == 1) {
                    log.warn("1 node was 1 or 2 tiers away, but too old to be sent the imported certificate");
                } else {
                    log.warn("{} nodes were 1 or 2 tiers away, but too old to be sent the imported certificate", tooOldNodeCount);
                }
            }
        } else {
            log.warn("The imported certificate wasn't sent to any other nodes");
        }
        // Returning null gives no following screen, since the wizard has already been closed.
        wizard.close();
        context.executeCallback();
        return null;
    }
}
