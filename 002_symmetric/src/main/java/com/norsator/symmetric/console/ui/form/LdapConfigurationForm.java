/*
 * Edits the LDAP settings used for console authentication: host, base DN and search attribute.
 * save stores them as three console.auth.ldap parameters rather than saving a bean. The parent
 * edit panel, which setPanel must supply before save, picks the scope: this node only, all nodes,
 * or one node group. Delete is refused, and resetFormForDefaultConfig loads example values into
 * the form.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.model.LdapConfiguration;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.configure.LdapConfigurationEditPanel;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;

public class LdapConfigurationForm extends AbstractForm<LdapConfiguration> {

    private static final long serialVersionUID = 1L;

    /**
     * Set through setPanel; save reads the selected target from it, so this field must be non-null
     * by then.
     */
    LdapConfigurationEditPanel parentPanel;
    
    public LdapConfigurationForm(IUIController controller) {
        super(controller, null, null);
    }

    @Override
    public void delete() {
        // Always throws, because this configuration cannot be deleted.
        throw new RuntimeException("The LDAP configuraion menu cannot be deleted.");
    }

    @Override
    protected void save() {
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();
        // Scope is resolved from the panel's selection. For example, with identity external id
        // store-1, the selection "store-1 only" saves under store-1 and the identity's group. A
        // selection equal to the panel's getAll value saves under ALL/ALL. Any other selection is
        // taken as a node group id, with external id ALL.
        Node identity = nodeService.findIdentity();
        String externalId;
        String nodeGroupId;
        if (parentPanel.getSelectedTarget().equals(identity.getExternalId() + " only")) {
            externalId =  identity.getExternalId();
            nodeGroupId = identity.getNodeGroupId();
        } else if (parentPanel.getSelectedTarget().equals(parentPanel.getAll())) {
            externalId = "ALL";
            nodeGroupId = "ALL";
        } else {
            externalId = "ALL";
            nodeGroupId = parentPanel.getSelectedTarget();
        }     
        // Only the first model is saved; an empty model set makes next() throw
        // NoSuchElementException.
        LdapConfiguration model = models.iterator().next().getBean();
        // Each setting goes to its own parameter key under the same scope and is recorded with the
        // console user's id.
        parameterService.saveParameter(externalId, nodeGroupId, 
                "console.auth.ldap.host", model.getLdapHost(), controller.getConsoleUser().getUserId());
        
        parameterService.saveParameter(externalId, nodeGroupId, 
                "console.auth.ldap.baseDN", model.getBaseDN(), controller.getConsoleUser().getUserId());
        
        parameterService.saveParameter(externalId, nodeGroupId, 
                "console.auth.ldap.searchAttribute", model.getSearchAttribute(), controller.getConsoleUser().getUserId());
        // The listener is told after all three parameters are written.
        if (formListener != null) {
            formListener.formSaved(models);
        }        
    }

    @Override
    protected FormFieldFactory createFormFieldFactory() {
        return new FormFieldFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public Field createField(Item item, Object propertyId, Component uiContext) {
                String property = (String) propertyId;           
                // Each of the three text fields is 250 pixels wide and required.
                if (property.equals("ldapHost")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("LDAP Host"));
                    field.setWidth(250f, Sizeable.Unit.PIXELS);
                    setFieldRequired(field, "LDAP Host");
                    return field;
                } else if (property.equals("baseDN")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Base DN"));
                    field.setWidth(250f, Sizeable.Unit.PIXELS);
                    setFieldRequired(field, "Base DN");
                    return field;
                } else if (property.equals("searchAttribute")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Search Attribute"));
                    field.setWidth(250f, Sizeable.Unit.PIXELS);
                    setFieldRequired(field, "Search Attribute");
                    return field;
                }
                return null;
            }
        };
    }

    @Override
    protected List<String> getFieldOrder() {
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("ldapHost");
        orderedFields.add("baseDN");
        orderedFields.add("searchAttribute");
        return orderedFields;
    }

    @Override
    protected List<String> getBulkFieldOrder() {
        // Bulk editing shows the same three fields as the single form.
        return getFieldOrder();
    }

    @Override
    protected LdapConfiguration createBlankModel() {
        // Uses empty strings rather than nulls for all three settings.
        LdapConfiguration bean = new LdapConfiguration();
        bean.setBaseDN("");
        bean.setLdapHost("");
        bean.setSearchAttribute("");
        return bean;
    }
    
    public void resetFormForDefaultConfig() {
        LdapConfiguration bean = createBlankModel();
        // Example values for a local directory: users under ou=Users, looked up by uid on the
        // default LDAP port.
        bean.setBaseDN("ou=Users,dc=example,dc=com");
        bean.setLdapHost("ldap://localhost:389");
        bean.setSearchAttribute("uid");
        // Loads these defaults through resetForm as a single BeanItem.
        resetForm(new BeanItem<LdapConfiguration>(bean));
    }
    
    public void setPanel(LdapConfigurationEditPanel parentPanel) {
        this.parentPanel = parentPanel;
    }

    @Override
    public String getHelpSectionName() {
        return "_ldap";
    }
}
