/*
 * Static helpers that build the console's Vaadin widgets with shared styles and defaults: link,
 * primary and icon buttons; form fields and native selects; headers; a table with custom value
 * formatting; an Ace editor; and a channel picker filled from the engine's configuration service.
 * They also format dates and durations, wrap a file as a download, and send notifications through
 * CommonUiUtils. Help text comes from the user guide, fetched over HTTP from the running server
 * and cached in static fields. getHelpHtml reads that cache through getUserGuideText, which must
 * run first so that userGuideUrl is set for link rewriting.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.StreamResource;
import com.vaadin.server.ThemeResource;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.ui.common.CommonUiUtils;
import org.vaadin.aceeditor.AceEditor;

public class UiUtils {

    /**
     * Date plus time in the short locale style, used by formatDateTime for any day other than
     * today; FastDateFormat is thread-safe, so one static instance can be shared across sessions.
     */
    static final FastDateFormat DATETIMEFORMAT = FastDateFormat.getDateTimeInstance(DateFormat.SHORT,
            DateFormat.SHORT);
    
    /**
     * Time-only format, used when the date falls on the current day.
     */
    static final FastDateFormat TIMEFORMAT = FastDateFormat.getTimeInstance(DateFormat.MEDIUM);

    final static String NULL_TEXT = "<null>";

    /**
     * Both fields are filled only by getUserGuideText; the URL is also read by getHelpHtml to make
     * anchor links absolute.
     */
    static String userGuideUrl;
    static String userGuideText;

    static long total = 0;

    /**
     * Holds only static helpers, so instances are not allowed.
     */
    private UiUtils() {
    }

    /**
     * Adds each element as its own item id, in list order.
     */
    public static void addItems(List<?> items, Container container) {
        for (Object item : items) {
            container.addItem(item);
        }
    }

    public static Button createIconButton(Resource icon) {
        Button button = new Button();
        button.setIcon(icon);
        return button;
    }

    public static Button createLinkButton(final String name) {
        return createLinkButton(name, null, null);
    }

    public static Label createIconLabel(ThemeResource icon) {
        Label label = new Label();
        label.setIcon(icon);
        return label;
    }

    public static Button createLinkButton(final String name, Button.ClickListener listener) {
        return createLinkButton(name, null, listener);
    }
    
    public static Button createLinkButton(final String name, final Resource icon) {
        return createLinkButton(name, icon, null);
    }

    /**
     * Every overload ends here, and null for the icon or the listener just skips that step. The
     * focus handler is registered before the caller's listener.
     */
    public static Button createLinkButton(final String name, final Resource icon, Button.ClickListener listener) {

        final Button button = new Button(name);

        button.addStyleName("link");
        button.addStyleName("small");

        button.addClickListener(new Button.ClickListener() {
            
            private static final long serialVersionUID = 1L;

            // Walks up from the button's parent to the nearest Focusable ancestor and focuses it;
            // if no ancestor is focusable, the loop ends at null and nothing happens.
            public void buttonClick(Button.ClickEvent event) {
                // See if we can set focus to an element on the parent component
                Component c = button.getParent();
                while (c != null) {
                    if (c instanceof Component.Focusable) {
                        ((Component.Focusable) c).focus();
                        break;
                    }
                    c = c.getParent();
                }
            }
        });

        if (listener != null) {
            button.addClickListener(listener);
        }

        if (icon != null) {
            button.setIcon(icon);
        }

        return button;
    }
    
    public static Button createPrimaryButton(final String name) {                
        return createPrimaryButton(name, null);
    }
        
    public static Button createPrimaryButton(final String name, final Button.ClickListener listener) {

        final Button button = new Button(name);

        if (listener != null) {
            button.addClickListener(listener);
        }

        // setStyleName replaces any existing style names, leaving "primary" as the only one.
        button.setStyleName("primary");

        return button;
    }

    public static TextField createFormTextField(String propertyName) {
        TextField field = new TextField(propertyName);
        // A null property value shows as an empty box rather than as text; validation markers stay
        // hidden.
        field.setNullRepresentation("");
        field.setValidationVisible(false);
        return field;
    }
    
    public static PasswordField createFormPasswordField(String propertyName) {
        PasswordField field = new PasswordField(propertyName);
        field.setNullRepresentation("");
        field.setValidationVisible(false);
        return field;
    }
    
    public static AbstractSelect createComboBox() {
        return createComboBox(null);
    }
    
    /**
     * A null caption picks the no-argument constructor. Every select is 16em by 2.15em and offers
     * no empty choice unless a caller turns it back on.
     */
    public static AbstractSelect createComboBox(String propertyName) {
        AbstractSelect field = null;
    
        if (propertyName == null) {
            field = new NativeSelect();
        } else {
            field = new NativeSelect(propertyName);
        }

        field.setWidth(16, Sizeable.Unit.EM);
        field.setHeight(2.15f, Sizeable.Unit.EM);
        field.setNullSelectionAllowed(false);
        return field;
    }

    public static AbstractSelect createFormComboBox(String propertyName) {
        AbstractSelect field = createComboBox(propertyName);
        field.setValidationVisible(false);
        // Validation marks stay hidden, and values that fail validation are not accepted into the
        // field.
        field.setInvalidAllowed(false);
        return field;
    }
    

    private static Label createLabelWithStyle(String value, String style) {
        Label label = new Label(value);
        label.setStyleName(style);
        return label;
    }
    
    public static Label createHeader1(IUIController controller, String key) {
        return createLabelWithStyle(controller.getMessage(key), "h1");
    }

    public static Label createSubHeader(IUIController controller, String key) {
        // A blank key gives an empty header without a message lookup; the style "h3 color" is
        // shared by all three sub-header overloads.
        return createLabelWithStyle(StringUtils.isBlank(key) ? "" : controller.getMessage(key), "h3 color");
    }    
    
    public static Label createSubHeader(IUIController controller, Resource icon, String key) {
        Label label = createLabelWithStyle(StringUtils.isBlank(key) ? "" : controller.getMessage(key), "h3 color");
        label.setIcon(icon);
        return label;
    }    

    public static Label createSubHeader(IUIController controller, String key, Object... values) {
        return createLabelWithStyle(StringUtils.isBlank(key) ? "" : controller.getMessage(key, values), "h3 color");
    }

    public static Table createTable() {
        Table table = new Table() {
            private static final long serialVersionUID = 1L;
            // Only non-null Date and Number values get special handling; every other value, and
            // any null, falls back to the default formatting.
            @Override
            protected String formatPropertyValue(Object rowId, Object colId,
                    Property<?> property) {
                if (property.getValue() != null) {
                    if (property.getType() == Date.class) {
                        // A new SimpleDateFormat is made on each call, since that class is not
                        // thread-safe. The pattern has a 24-hour HH and an am/pm marker, so 14:05
                        // prints as "2024-01-02 14:05:00 PM".
                        SimpleDateFormat df = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss aaa");
                        return df.format((Date) property.getValue());
                    } else if (Number.class.isAssignableFrom(property.getType())) {
                        // Numbers print by plain toString, bypassing the default converter, so
                        // 12345 shows as 12345.
                        return property.getValue().toString();
                    }
                }

                return super.formatPropertyValue(rowId, colId, property);
            }
        };
        table.addStyleName("striped");
        return table;
    }

    public static String formatDateTime(Date dateTime) {
        if (dateTime != null) {
            Calendar cal = Calendar.getInstance();
            Calendar ref = Calendar.getInstance();
            ref.setTime(dateTime);
            
            // Today means the same day-of-year and year in the default time zone. A value from
            // earlier today gives only the time; yesterday gives the short date and time; null
            // gives null.
            if (ref.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) &&
                    ref.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                return TIMEFORMAT.format(dateTime);            
            } else {
                return DATETIMEFORMAT.format(dateTime);
            }
        } else {
            return null;
        }
    }

    public static String getUriFragmentName(Object comp) {
        if (comp != null) {
            Class<?> clazz = null;
            if (comp instanceof Class<?>) {
                clazz = (Class<?>) comp;
            } else {
                clazz = comp.getClass();
            }

            // Accepts either a Class or an instance; an instance of a class named NodeScreen, or
            // NodeScreen.class itself, both yield "nodescreen". Null yields an empty string.
            return clazz.getSimpleName().toLowerCase();
        } else {
            return "";
        }
    }
    
    public static StreamResource createResource(final File file) {
        StreamResource.StreamSource streamSource = new StreamResource.StreamSource() {
            private static final long serialVersionUID = 1L;

            @Override
            public InputStream getStream() {
                try {
                    // A new stream is opened on each download request, so a file written after the
                    // resource was made is still served.
                    return new BufferedInputStream(new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    // A missing file raises a warning notification, and the null return means no
                    // content is sent.
                    UiUtils.notify("Could not find " + file.getName() + " to download", Notification.Type.WARNING_MESSAGE);
                }
                return null;
            }
        }; 

        // The file's own name becomes the download file name.
        StreamResource resource = new StreamResource(streamSource, file.getName());        
        return resource;
    }
    
    public static Component getLogo() {
        Label icon = new Label("");
        icon.setImmediate(true);
        icon.setIcon(Images.LOGO_IMAGE);
        return icon;
    }
    
    public static int getIntegerValueFromTextField(TextField field) {
        Object value = field.getValue();
        // An Integer is returned as is and a String is parsed, so "abc" or "" throws
        // NumberFormatException from parseInt. Any other value, null included, throws with the
        // value in the message.
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof String) {
            return Integer.parseInt((String) value);
        } else {
            throw new NumberFormatException(
                    "Could not parse " + value + " into an integer");
        }
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T getColumnFromTable(Table table, Object itemId, String columnName, Class<T> clazz) {
        Item item = table.getItem(itemId);
        // The cast is unchecked; clazz only fixes T for the caller, so a wrong type fails later,
        // where the result is used.
        return (T)item.getItemProperty(columnName).getValue();
    }
    
    public static void setFieldNotRequired(AbstractTextField field) {
        field.setRequired(false);
    }

    public static void setFieldRequired(IUIController controller, AbstractTextField field, String propertyName) {
        field.setRequired(true);
        // The property name is translated first, then inserted into the translated "%s is
        // required." message.
        field.setRequiredError(controller.getMessage("%s is required.", controller.getMessage(propertyName)));
    }
    
    public static void setFieldNotRequired(AbstractSelect field) {
        field.setRequired(false);
    }

    public static void setFieldRequired(IUIController controller, AbstractSelect field, String propertyName) {
        field.setRequired(true);
        field.setRequiredError(controller.getMessage("%s is required.", controller.getMessage(propertyName)));
    }
    
    public static AbstractSelect createChannelCombo(IUIController controller, boolean nullSelectionAllowed,
            boolean includeDefault, boolean includeReload, boolean includeFileSync) {
        // Height 2em overrides the 2.15em set by createComboBox.
        AbstractSelect field = createFormComboBox(controller.getMessage("Channel"));
        field.setHeight(2, Sizeable.Unit.EM);
        IConfigurationService configurationService = controller.getSymmetricEngine()
                .getConfigurationService();
        List<NodeChannel> channels = configurationService.getNodeChannels(false);
        String firstChannelId = null;
        for (NodeChannel nodeChannel : channels) {
            String channelId = nodeChannel.getChannelId();
            // The config and heartbeat channels are never offered, whatever the flags.
            if (!channelId.equals("config") &&
                !channelId.equals("heartbeat")) {
                Channel channel = nodeChannel.getChannel();
                boolean include = true;
                
                // A channel is kept only when its file-sync flag equals includeFileSync and its
                // reload flag equals includeReload. With both false, only ordinary channels
                // appear; with includeReload true and includeFileSync false, only reload channels
                // that are not file-sync.
                include &= (channel.isFileSyncFlag() && includeFileSync) || (!channel.isFileSyncFlag() && !includeFileSync);
                include &= (channel.isReloadFlag() && includeReload) || (!channel.isReloadFlag() && !includeReload);
                
                if (include) {
                    // The first channel kept, in service order, is remembered so it can be
                    // preselected.
                    if (firstChannelId == null) {
                        firstChannelId = channelId;
                    }
                    field.addItem(channelId);
                }
            }
        }

        // Preselecting after setting null selection means a non-empty list always starts with a
        // value, even when an empty choice is allowed.
        field.setNullSelectionAllowed(nullSelectionAllowed);
        if (firstChannelId != null) {
            field.select(firstChannelId);
        }
        return field;
    }
    
    public static String formatDuration(long timeInMs) {
        // Exactly 60000 ms goes to the seconds branch as "60 s". 125500 gives 2 minutes and
        // (125500 - 120000) / 1000 = 5 seconds, so "2 m 5 s". 1000 ms or less prints raw, as in
        // "1000 ms". Remainders are dropped by integer division.
        if (timeInMs > 60000) {
            long minutes = timeInMs/(long)60000;
            long seconds = (timeInMs - (minutes * (long)60000))/(long)1000;
            return minutes + " m " + seconds + " s";
        } else if (timeInMs > 1000) {
            long seconds = timeInMs/(long)1000;
            return seconds + " s";
        } else {
            return timeInMs + " ms";
        }
    }
    
    public static AceEditor createAceEditor() {
        AceEditor editor = new AceEditor();
        editor.setImmediate(true);
        // Theme, mode and worker scripts load from "/ace" under the servlet context, e.g.
        // "/console/ace". A current VaadinServlet is needed, so this must run while a request is
        // being handled.
        String acePath = VaadinServlet.getCurrent().getServletContext().getContextPath() + "/ace";
        editor.setThemePath(acePath);
        editor.setModePath(acePath);
        editor.setWorkerPath(acePath);
        // EAGER sends a text-change event on each edit rather than waiting for a pause or blur.
        editor.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        editor.setHighlightActiveLine(true);
        editor.setShowPrintMargin(false);
        return editor;
    }
    
    /**
     * The shorter overloads fill in an empty caption and the humanized type, then all pass to
     * CommonUiUtils.
     */
    public static void notify(String message) {
        notify("", message, Notification.Type.HUMANIZED_MESSAGE);
    }

    public static void notify(String caption, String message) {
        notify(caption, message, Notification.Type.HUMANIZED_MESSAGE);
    }
    
    public static void notify(String message, Notification.Type type) {
        notify("", message, type);
    }

    public static void notify(String caption, String message, Notification.Type type) {
        CommonUiUtils.notify(caption, message, type);
    }

    public static void notify(Throwable ex) {
        CommonUiUtils.notify(ex);
    }

    public static boolean hasHelpHtml() {
        // The first call triggers the one-time fetch, so its cost falls on whichever request asks
        // first.
        return StringUtils.isNotBlank(getUserGuideText());
    }

    private static String getUserGuideText() {
        // Cached in a static field, so the guide is fetched once per JVM on the first request. A
        // failed fetch caches "", so it is never retried and help stays unavailable.
        if (userGuideText == null) {
            try {
                // An application path ending in "/app" becomes one ending in "/doc/html/user-guide.html".
                // The guide is assumed to be served beside the application.
                HttpServletRequest request = VaadinServletService.getCurrentServletRequest();
                userGuideUrl = (request.getContextPath() + request.getServletPath()).replace("/app", "/doc/html/user-guide.html");
                // The guide is requested from this same server, using the request's scheme, its
                // local address and port, and the rewritten path. userGuideUrl is kept even when
                // this fetch fails.
                userGuideText = IOUtils.toString(new URI(request.getScheme(), null, request.getLocalAddr(),
                        request.getLocalPort(), userGuideUrl, null, null));
            } catch (Exception e) {
                userGuideText = "";
            }
        }
        return userGuideText;
    }

    public static String getHelpHtml(String section, boolean showAdvancedOptions) {
        StringBuffer sb = new StringBuffer();
        String line = null;
        try {
            // The guide text is read before the loop starts, which also sets userGuideUrl for the
            // link rewriting below.
            BufferedReader reader = new BufferedReader(new StringReader(getUserGuideText()));
            boolean inSection = false;
            boolean inFields = false;
            boolean isAdvancedOptions = false;
            while ((line = reader.readLine()) != null) {
                // The line carrying the section's id attribute only starts the section; nothing is
                // copied until a definition list begins.
                if (!inSection && line.indexOf("id=\"" + section + "\"") != -1) {
                    inSection = true;
                } else if ((inSection && line.indexOf(" class=\"sect") != -1)
                        || (inSection && line.indexOf(" class=\"exampleblock\"") != -1)
                        || (inFields && line.indexOf(" class=\"imageblock\"") != -1)) {
                    // The next section or example block stops the scan, and so does an image block
                    // once fields are being copied. The break comes before the append, so the
                    // closing line is left out.
                    break;
                } else if (inSection && line.indexOf(" class=\"dlist\"") != -1) {
                    // The dlist line itself is copied, because the append check below runs in the
                    // same pass.
                    inFields = true;
                } else if (inSection && line.indexOf(" class=\"title\">Advanced Options") != -1) {
                    // Once the "Advanced Options" title is seen, the flag stays set, so every
                    // later field line is dropped unless showAdvancedOptions is true.
                    isAdvancedOptions = true;
                }

                if (inFields && (showAdvancedOptions || !isAdvancedOptions)) {
                    // In-page anchors become absolute links that open in a new tab, e.g. href="#x"
                    // becomes target='_blank' href="<userGuideUrl>#x".
                    line = line.replaceAll("href=\"#","target='_blank' href=\"" + userGuideUrl + "#");
                    sb.append(line).append("\n");
                }
            }
            reader.close();
        } catch (Exception e) {
            // On failure the stack trace is printed, and whatever was gathered so far is still
            // returned; an empty or missing guide yields "".
            e.printStackTrace();
        }

        return sb.toString();
    }


}
