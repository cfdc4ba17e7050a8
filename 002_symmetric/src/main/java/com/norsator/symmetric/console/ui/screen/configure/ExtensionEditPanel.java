/*
 * Lists the engine's extensions in a filterable table and opens a modal code window for one of
 * them. The table is filled from the extension service and keyed on the extensionId property.
 * Double-clicking a row or pressing the Edit Script button opens an ExtensionWindow on the first
 * selected extension. That window edits the extension text in an ExtensionCodePanel, which wraps
 * an ExtensionScriptEditor. Saving writes the text back to the bean, stores it through the
 * extension service, then refreshes this panel and closes the window.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.AbstractScriptEditor;
import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.ExtensionForm;
import com.norsator.symmetric.console.ui.form.IForm;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.Page;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.window.WindowMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.load.JavaDatabaseWriterFilter;
import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.service.IExtensionService;

public class ExtensionEditPanel extends AbstractEditPanel<Extension> implements ITitled {

	private static final long serialVersionUID = 1L;
	
	Button editScriptsButton;
	
	/**
	 * Holds this panel so the windows can call onRefresh() on it after a save; it is assigned in
	 * addButtonsMiddle.
	 */
	ExtensionEditPanel extensionPanel;
	
	public ExtensionEditPanel(final IUIController controller) {
		super("Extensions are custom code written to a plug-in interface, which allows them "
				+ "to run inside the engine and change its default behavior.", controller);
		// Swaps the inherited click handler for one that opens the code window on double-click. It
		// takes the first entry of lastSelection, not the clicked item.
		table.removeItemClickListener(defaultItemClickListener);
		defaultItemClickListener = new ItemClickEvent.ItemClickListener() {
			private static final long serialVersionUID = -1L;
			public void itemClick(ItemClickEvent event) {
				if (event.isDoubleClick() && event.getItem() != null) {
					ExtensionWindow window = new ExtensionWindow(
							lastSelection.iterator().next().getBean(), extensionPanel);
					UI.getCurrent().addWindow(window);
				}
			}					
		};
		table.addItemClickListener(defaultItemClickListener);		
	}

	@Override
	public String getTitleKey() {
		return "Extensions";
	}

	@Override
	public String getEditTitle() {
		return "Edit '%s' Extension";
	}

	@Override
	public String getNewTitle() {
		return "New Extension";
	}
	
	@Override
	protected String getId(Extension item) {
		return item.getExtensionId();
	}	
		
	@Override
	protected IForm<Extension> createForm() {
		return new ExtensionForm(controller);
	}	
	
	@Override
	protected void itemSelected() {
		// The button exists only once addButtonsMiddle has run, so selection events before that
		// are ignored.
		if (editScriptsButton != null) {
			// Enabled only for exactly one selection, because the window edits just the first
			// selected extension.
			if (lastSelection.size() == 1) {
				editScriptsButton.setEnabled(true);
			} else {
				editScriptsButton.setEnabled(false);
			}			
		}
	}

	@Override
	protected void noItemsSelected() {
		if (editScriptsButton != null) {
			editScriptsButton.setEnabled(false);
		}
	}		
	
	@Override
	protected void addButtonsMiddle(HorizontalLayout buttonLayout) {
		editScriptsButton = new Button(message("Edit Script"));
		extensionPanel = this;
		editScriptsButton.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;
			public void buttonClick(Button.ClickEvent event) {
				if (lastSelection != null) {
					ExtensionWindow window = new ExtensionWindow(
							lastSelection.iterator().next().getBean(), extensionPanel);
					UI.getCurrent().addWindow(window);
				}
			}
		});			
		buttonLayout.addComponent(editScriptsButton);		
		
		// Starts the new button disabled until a single row is selected.
		noItemsSelected();
	}
	
	@Override
	protected void fillTable(Table table) {
		IExtensionService service = controller.getSymmetricEngine().getExtensionService();
		// Beans are keyed by extensionId, so each row's id is the extension's id string.
		BeanContainer<String, Extension> container = new BeanContainer<String, Extension>(Extension.class);
		container.setBeanIdProperty("extensionId");
		List<Extension> list = service.getExtensions();
		// A null list from the service leaves the table empty rather than failing.
		if (list != null) {
			container.addAll(list);
		}		
		container.setItemSorter(new CaseInsensitiveItemSorter());
		// Sorts ascending on extensionId, case-insensitively through the sorter set above, so
		// "abc" and "ABD" sit next to each other.
		container.sort(new Object[] { "extensionId" }, new boolean[] { true });
		table.setContainerDataSource(container);	
		// Marks extensionId as the sort column so the table header matches the container order.
		table.setSortContainerPropertyId("extensionId");
	}	
	
	@Override
	protected void initTableColumns(Table table) {
	}	
	
	@Override
	protected boolean isDeleteEnabled(StringBuffer tooltip) {
		return lastSelection != null;
	}
	
	@Override
	protected String getKeyColumn() {
		return "extensionId";
	}	
	
	@Override
	protected String[] getFilterColumns() {
		String[] columns = { "extensionId" };
		return columns;
	}
	
	@Override
	protected Map<String, String> getVisibleTableColumns() {
		// A LinkedHashMap keeps insertion order, so the columns appear in the order they are put.
		// Each key is a bean property and each value is its localized header.
		Map<String, String> columns = new LinkedHashMap<String, String>();
		columns.put("extensionId", controller.getMessage("Extension ID"));
		columns.put("nodeGroupId", controller.getMessage("Node Group"));
		columns.put("extensionType", controller.getMessage("Type"));
		columns.put("interfaceName", controller.getMessage("Interface Name"));
		columns.put("enabled", controller.getMessage("Enabled"));
		columns.put("extensionOrder", controller.getMessage("Order"));
		return columns;
	}	
	
	/**
	 * Modal window that edits one extension's code and saves it through the engine's extension
	 * service.
	 */
	class ExtensionWindow extends Window {
		
		private static final long serialVersionUID = 1L;
		
	    private final ExtensionCodePanel codePanel;
	    private final ExtensionEditPanel editPanel;
	    
	    private VerticalLayout layout;

		public ExtensionWindow(Extension extension, ExtensionEditPanel panel) {
			// Title puts the id in brackets, e.g. "[myExt] Extension Code".
			super("[" + extension.getExtensionId() + "] " + "Extension Code");
	        codePanel = new ExtensionCodePanel(extension);
	        editPanel = panel;
	        this.setModal(true);
	        this.setClosable(true);
	        this.setResizable(true);
	        // Sized from the browser viewport, e.g. a 1400 by 900 browser gives a 1200 by 800
	        // pixel window.
	        this.setWidth(Page.getCurrent().getBrowserWindowWidth() - 200, Unit.PIXELS);
	        this.setHeight(Page.getCurrent().getBrowserWindowHeight() - 100, Unit.PIXELS);
	        
	        this.addShortcutListener(
	                new ShortcutListener("Maximize", 
	                                      ShortcutAction.KeyCode.M,
	                                      new int[] { ShortcutAction.ModifierKey.CTRL })
	                {
						private static final long serialVersionUID = 1L;
						public void handleAction(Object sender, Object target) {
	                    // Ctrl+M toggles between maximized and normal size.
	                    if(ExtensionWindow.this.getWindowMode()!=WindowMode.MAXIMIZED)
	                    	ExtensionWindow.this.setWindowMode(WindowMode.MAXIMIZED);
	                    else
	                    	ExtensionWindow.this.setWindowMode(WindowMode.NORMAL);
	                }
	        });	              
	        
	        layout = new VerticalLayout();	        
	        layout.setSpacing(true);
	        layout.setSizeFull();
	        this.setContent(layout);
			layout.addComponent(codePanel);
			// Expand ratio 1 lets the editor take all height left over after the button row.
			layout.setExpandRatio(codePanel, 1);			
			
			
			HorizontalLayout buttonLayout = new HorizontalLayout();
			buttonLayout.addStyleName("v-window-bottom-toolbar");
			buttonLayout.setWidth(100, Unit.PERCENTAGE);
			buttonLayout.setSpacing(true);
			Label spacer = new Label();
			
			Button validateButton = new Button(controller.getMessage("Validate"));
			validateButton.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = 1L;
				public void buttonClick(Button.ClickEvent event) {
					codePanel.validate();
				}
			});
			
			Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"));			
			saveButton.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = 1L;
				public void buttonClick(Button.ClickEvent event) {
					if (saveExtension2()) {
						editPanel.onRefresh();
						UI.getCurrent().removeWindow(ExtensionWindow.this);	
					}
				}
			});
			// Save is offered only when the inherited tableCanBeModified() allows changes.
			// Validate and Cancel stay available either way.
			saveButton.setEnabled(tableCanBeModified());

			Button cancelButton = new Button(controller.getMessage("Cancel"));
			// Escape closes the window without saving, and edits in the editor are dropped.
			cancelButton.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
			cancelButton.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = 1L;
				public void buttonClick(Button.ClickEvent event) {
					UI.getCurrent().removeWindow(ExtensionWindow.this);
				}
			});
			buttonLayout.addComponent(spacer);
			// Validation is offered only for Java extensions, since it compiles the text.
			if (codePanel.isJavaType()) {
				buttonLayout.addComponent(validateButton);
			}			
			buttonLayout.addComponent(cancelButton);
			buttonLayout.addComponent(saveButton);
			// The empty spacer absorbs the spare width, pushing the buttons to the right edge.
			buttonLayout.setExpandRatio(spacer, 1);
			layout.addComponent(buttonLayout);
		}
		
		/**
		 * Copies the editor text into the extension bean, then persists it. Any exception is
		 * logged and shown as a warning. It returns false so the window stays open with the edits
		 * intact.
		 */
		protected boolean saveExtension2() {
			try {
				codePanel.updateExtensionText();
				controller.getSymmetricEngine().getExtensionService().saveExtension(codePanel.extension);
				return true;
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				UiUtils.notify(message("Failed to save.  Please check settings and try again."), Notification.Type.WARNING_MESSAGE);
				return false;
			}
		}

	}
	
	class ExtensionCodePanel extends VerticalLayout {

		private static final long serialVersionUID = 1L;

		protected ExtensionScriptEditor editor;
		protected Extension extension;
		
		
		/**
		 * Picks Java or BSH highlighting from the extension type, then loads the stored text into
		 * the editor. The top margin is off so the editor sits directly under the window title.
		 */
		public ExtensionCodePanel(Extension extension) {
			setSpacing(true);
	        setSizeFull();		
	        setMargin(new MarginInfo(false, true, true, true));
			this.extension = extension;
			editor = new ExtensionScriptEditor();
			
			if (isJavaType()) {
				editor.setMode(AbstractScriptEditor.Mode.JAVA);	
			} else {
				editor.setMode(AbstractScriptEditor.Mode.BSH);
			}
	        editor.setSizeFull();
			addComponent(editor);
	        setExpandRatio(editor, 1.0f);
			editor.setValue(extension.getExtensionText());			
		}
		
		/**
		 * Returns the first public method of JavaDatabaseWriterFilter with that name, or null if
		 * there is none. Overloads are not told apart.
		 */
		protected Method findMethod(String methodName) {
			Method[] methods = JavaDatabaseWriterFilter.class.getMethods();
			for (Method method : methods) {
				if (method.getName().equals(methodName)) {
					return method;
				}
			}
			return null;
		}

		protected void validate() {
			editor.validate();
		}

		/**
		 * Requires a non-null extension type, because equals is called on it.
		 */
		private final boolean isJavaType() {
			return extension.getExtensionType().equals(Extension.EXTENSION_TYPE_JAVA);
		}
		
		/**
		 * Only updates the in-memory bean; saveExtension2 stores it afterwards.
		 */
		protected void updateExtensionText() {
			extension.setExtensionText(editor.getValue());
		}

	}
	
	/**
	 * Editor whose compile step hands its whole text to the extension service, against the
	 * IExtensionPoint interface.
	 */
	class ExtensionScriptEditor extends AbstractScriptEditor {

		private static final long serialVersionUID = 1L;
		
		public ExtensionScriptEditor() {
			this.setInterfaceClasses(IExtensionPoint.class);
		}

		@Override
		protected void compile() throws Exception {
			// The compiled class is discarded. Only whether getCompiledClass throws matters here.
			controller.getSymmetricEngine().getExtensionService().getCompiledClass(this.getValue());
		}

		@Override
		protected int countHeaderLines() {
			// Reports zero header lines, since compile() passes the editor text unchanged with
			// nothing put in front of it.
			return 0; 
		}		
	}

	@Override
	public String getDocAnchor() {
		return "/doc/html/user-guide.html#_extensions";
	}

}
