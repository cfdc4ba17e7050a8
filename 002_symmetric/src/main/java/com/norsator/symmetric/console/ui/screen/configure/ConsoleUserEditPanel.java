package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.form.ConsoleUserForm;
import com.norsator.symmetric.console.ui.form.IForm;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Table;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Edit panel for console login users. Changes are allowed only for users with admin rights.
 */
public class ConsoleUserEditPanel extends AbstractEditPanel<ConsoleUser> implements ITitled {

    private static final long serialVersionUID = 1L;

    public ConsoleUserEditPanel(IUIController controller) {
        super("User credentials are used to secure the SymmetricDS Pro console.",
                controller);
    }

    @Override
    public String getTitleKey() {
        return "Users";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' User";
    }

    @Override
    public String getNewTitle() {
        return "New User";
    }

    @Override
    protected String getId(ConsoleUser item) {
        return item.getUserId();
    }

    @Override
    protected IForm<ConsoleUser> createForm() {
        return new ConsoleUserForm(controller, true);
    }

    @Override
    protected void fillTable(Table table) {
        IConsoleUserService consoleUserService = controller.getConsoleUserService();
        List<ConsoleUser> users = consoleUserService.findConsoleUsers();
        BeanContainer<String, ConsoleUser> container = new BeanContainer<String, ConsoleUser>(
                ConsoleUser.class);
        // Rows are keyed by user id, which must match getId and getKeyColumn.
        container.setBeanIdProperty("userId");
        container.addAll(users);
        // Sort ids without regard to case, then mark userId as the sorted column so the header
        // matches.
        container.setItemSorter(new CaseInsensitiveItemSorter());
        container.sort(new Object[] { "userId" }, new boolean[] { true });
        table.setContainerDataSource(container);
        table.setSortContainerPropertyId("userId");
    }

    @Override
    protected void initTableColumns(Table table) {        
    }

    @Override
    protected boolean isDeleteEnabled(StringBuffer tooltip) {
        // Delete is enabled as soon as one selected user has a non-blank id that differs from the
        // logged-in user.
        if (lastSelection != null) {
            for (BeanItem<ConsoleUser> model : lastSelection) {
                ConsoleUser user = model.getBean();
                if (StringUtils.isNotBlank(user.getUserId())
                        && controller.getConsoleUser() != null
                        && !controller.getConsoleUser().getUserId()
                                .equals(user.getUserId())) {
                    return true;
                }
            }
            // Reached when no selected user qualifies. "unknown" fills the message when there is
            // no logged-in user.
            String consoleUserId = "unknown";
            if (controller.getConsoleUser() != null) {
                consoleUserId = controller.getConsoleUser().getUserId();
            }            
            tooltip.append(
                    String.format("The user '%s' cannot delete themself.",
                            consoleUserId));
        }
        // A null selection also ends here, with no tooltip text.
        return false;
    }    

    @Override
    protected boolean tableCanBeModified() {
        // Only admins may add, edit or delete users. This calls getConsoleUser() without a null
        // check.
        return controller.getConsoleUser().hasAdmin();
    }
    
    @Override
    protected String getKeyColumn() {
        return "userId";
    }

    @Override
    protected String[] getFilterColumns() {
        // Filtering matches last and first names, not the user id.
        String[] columns = { "lastName","firstName" };
        return columns;
    }
    
    @Override
    protected Map<String, String> getVisibleTableColumns() {
        // Insertion order is the column order. Keys must be ConsoleUser bean property names.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("userId", controller.getMessage("User Id"));
        columns.put("lastName", controller.getMessage("Last Name"));
        columns.put("firstName", controller.getMessage("First Name"));
        columns.put("authenticationMethod", controller.getMessage("Authenticantion Method"));
        columns.put("role", controller.getMessage("Role"));
        return columns;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_users";
    }

}
