/*
 * Collects static helpers for the console's Flow screens. It builds components (buttons, search
 * fields, icons, a spinner, endpoint labels, count lines and chip layouts), formats dates,
 * durations, counts and byte sizes, lists the channel ids the dashboard shows, and restarts an
 * engine on a background thread. The user guide is fetched over HTTP from this server's own
 * address and cached in the static fields userGuideText and userGuideUrl. getHelpHtml then cuts
 * one section out of that cached HTML. The fetch needs a current servlet request, so
 * passHelpHtmlToConsumer delays the help until the browser's next round trip when the guide is not
 * loaded yet.
 */
package com.norsator.symmetric.console.ui.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BindingValidationStatusHandler;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinServletRequest;

import de.f0rce.ace.AceEditor;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers of the console's Flow screens: button, field and layout factories, icons, date,
 * duration and size formatting, the user guide excerpts shown as help, and UI access from
 * background threads.
 */
public class UiUtils {

    /**
     * Shared by securelyAccessUI (debug on a detached UI), restartSymmetric (info) and getHelpHtml
     * (warn on a read failure).
     */
    static final Logger log = LoggerFactory.getLogger(UiUtils.class);

    /**
     * FastDateFormat is thread-safe, so one static instance serves all sessions. It uses the JVM's
     * default locale and short date and time styles, and formatDateTime uses it for any day but
     * today.
     */
    static final FastDateFormat DATETIMEFORMAT = FastDateFormat.getDateTimeInstance(DateFormat.SHORT,
            DateFormat.SHORT);

    /**
     * Time-only format that formatDateTime uses for a date falling on the current day.
     */
    static final FastDateFormat TIMEFORMAT = FastDateFormat.getTimeInstance(DateFormat.MEDIUM);

    /**
     * A 24-hour, zero-padded pattern. formatDate builds a new SimpleDateFormat from it on each
     * call because that class is not thread-safe.
     */
    static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Raw path of the user guide, set by loadUserGuide and prefixed to in-guide anchors by
     * getHelpHtml.
     */
    static String userGuideUrl;
    /**
     * null means the guide has not been fetched yet and "" means the fetch failed.
     * passHelpHtmlToConsumer relies on this difference to decide whether to wait for a request.
     */
    static String userGuideText;

    /**
     * Which side of the replication a list of channels is asked for.
     */
    public enum RequestedActiveChannelType {
        INCOMING, OUTGOING, BOTH
    }

    /**
     * All members are static, so no instance is ever needed.
     */
    private UiUtils() {
    }

    /** Copies the text to the browser clipboard. */
    public static void copyToClipboard(String text) {
        // The text is passed as $0, not joined into the script, so the browser receives it as a
        // string value. execCommand("copy") copies the current selection, hence the temporary
        // selected textarea.
        UI.getCurrent().getPage().executeJs(
                "const textarea = document.createElement(\"textarea\");"
                        + "textarea.value = $0;"
                        + "document.body.appendChild(textarea);"
                        + "textarea.select();"
                        + "document.execCommand(\"copy\");"
                        + "document.body.removeChild(textarea);",
                text
        );
    }

    /**
     * Icon-only tertiary button with no listener; the caller adds the click handling.
     */
    public static Button createIconButton(VaadinIcon icon) {
        Button button = new Button(icon.create());
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        return button;
    }

    /**
     * Plain link-styled button with no icon and no listener.
     */
    public static Button createLinkButton(String name) {
        return createLinkButton(name, null, null);
    }

    /**
     * Same as the three-argument form with no icon.
     */
    public static Button createLinkButton(String name, ComponentEventListener<ClickEvent<Button>> listener) {
        return createLinkButton(name, null, listener);
    }

    /**
     * The inline tertiary variant drops the padding so the button reads like text. The "link"
     * class hooks the console's link styling, and the listener and icon are only attached when
     * they are non-null.
     */
    public static Button createLinkButton(String name, VaadinIcon icon,
            ComponentEventListener<ClickEvent<Button>> listener) {
        Button button = new Button(name);
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.LUMO_SMALL);
        button.addClassName("link");
        if (listener != null) {
            button.addClickListener(listener);
        }
        if (icon != null) {
            button.setIcon(icon.create());
        }
        return button;
    }

    /**
     * Unlike the listener overload below, this one adds no Enter shortcut.
     */
    public static Button createPrimaryButton(String name) {
        return CommonUiUtils.createPrimaryButton(name);
    }

    /**
     * No listener is attached; the caller adds one later.
     */
    public static Button createPrimaryButton(String name, boolean addEnterShortcut) {
        return createPrimaryButton(name, null, addEnterShortcut);
    }

    /**
     * Defaults addEnterShortcut to true.
     */
    public static Button createPrimaryButton(String name, ComponentEventListener<ClickEvent<Button>> listener) {
        return createPrimaryButton(name, listener, true);
    }

    /**
     * With addEnterShortcut the button is also clicked by the Enter key.
     */
    public static Button createPrimaryButton(String name, ComponentEventListener<ClickEvent<Button>> listener,
            boolean addEnterShortcut) {
        // CommonUiUtils supplies the primary look; the listener and shortcut are layered on top
        // here.
        Button button = CommonUiUtils.createPrimaryButton(name);
        if (listener != null) {
            button.addClickListener(listener);
        }
        if (addEnterShortcut) {
            button.addClickShortcut(Key.ENTER);
        }
        return button;
    }

    /**
     * LAZY mode sends the value after the user pauses typing, not on every keystroke, which keeps
     * searches from firing per character.
     */
    public static TextField createSearchField() {
        TextField field = new TextField();
        field.setPlaceholder("Search");
        field.setPrefixComponent(VaadinIcon.SEARCH.create());
        field.setClearButtonVisible(true);
        field.setValueChangeMode(ValueChangeMode.LAZY);
        return field;
    }

    /**
     * Shared editor setup from CommonUiUtils, plus highlighting of the caret's line.
     */
    public static AceEditor createAceEditor() {
        AceEditor editor = CommonUiUtils.createAceEditor();
        editor.setHighlightActiveLine(true);
        return editor;
    }

    /**
     * A blank key gives an empty span instead of looking up a message for it.
     */
    public static Span createSubHeader(IUIController controller, String key) {
        Span span = new Span(StringUtils.isBlank(key) ? "" : controller.getMessage(key));
        span.addClassName("sub-header");
        span.getStyle().set("font-size", "var(--lumo-font-size-l)").set("font-weight", "600");
        return span;
    }

    /**
     * trimToEmpty lets a null context path through: null with "/icons/a.png" gives "/icons/a.png".
     * The empty alt text marks the image as decorative.
     */
    public static Image createImage(String contextPath, String url) {
        return new Image(StringUtils.trimToEmpty(contextPath) + url, "");
    }

    /**
     * Same path joining as createImage.
     */
    public static SvgIcon createSvgIcon(String contextPath, String url) {
        return new SvgIcon(StringUtils.trimToEmpty(contextPath) + url);
    }

    public static Icon getDropdownIcon() {
        Icon icon = VaadinIcon.CHEVRON_DOWN_SMALL.create();
        // Shrinks the chevron to Lumo's small icon size so it fits beside text.
        icon.getStyle().set("width", "var(--lumo-icon-size-s)").set("height", "var(--lumo-icon-size-s)");
        return icon;
    }

    /**
     * A round spinner of the given size and color that turns while it is shown.
     */
    public static Div getSpinnerIcon(String size, String color) {
        Div spinner = new Div();
        spinner.addClassName("spinner");
        // Only the top border gets the given color and the rest stays faint grey, so the ring
        // visibly turns.
        spinner.getStyle().set("width", size).set("height", size).set("box-sizing", "border-box")
                .set("border-radius", "50%").set("border", "3px solid var(--lumo-contrast-20pct)")
                .set("border-top-color", color).set("display", "inline-block");
        // The Web Animations API turns the div once every 1000 ms without end. The animation is
        // started again on every attach, because a detach discards the element's client-side
        // state.
        spinner.addAttachListener(event -> spinner.getElement().executeJs(
                "this.animate([{transform: 'rotate(0deg)'}, {transform: 'rotate(360deg)'}],"
                        + " {duration: 1000, iterations: Infinity});"));
        return spinner;
    }

    public static Span getErrorSpan() {
        Span span = new Span();
        span.addClassName("error-message");
        span.getStyle().set("color", "var(--lumo-error-text-color)").set("font-size", "var(--lumo-font-size-s)");
        return span;
    }

    /**
     * Marks the field invalid and shows the message in the span while the binding is in error.
     */
    public static BindingValidationStatusHandler getValidationHandler(HasValidation field, Span errorSpan) {
        // On success the field is marked valid and the message cleared; on error the validator's
        // message is shown, or "" when it has none.
        return status -> {
            boolean error = status.isError();
            field.setInvalid(error);
            errorSpan.setText(error ? status.getMessage().orElse("") : "");
        };
    }

    /**
     * The icon of a database type, from the images under /icons/databases.
     */
    public static Component getEndpointIcon(String contextPath, DatabaseSetupUtils.DatabaseType type) {
        // For a type named "PostgreSQL" the name is "postgres", so the file is
        // /icons/databases/postgres-48x48.png, drawn at 24 by 24 pixels.
        Image image = createImage(contextPath, "/icons/databases/" + getEndpointIconName(type) + "-48x48.png");
        image.setWidth("24px");
        image.setHeight("24px");
        return image;
    }

    /**
     * Matching runs on the lower-cased name. The longer prefixes come first: "sybase sql anywhere"
     * before "sybase", and "sql server azure" before "sql server". The list below needs an exact
     * match, so "MySQL" gives "mysql" but "MySQL 8" gives "unknown". A null type or name also
     * gives "unknown".
     */
    static String getEndpointIconName(DatabaseSetupUtils.DatabaseType type) {
        String name = type == null || type.getName() == null ? "" : type.getName().toLowerCase();
        if (name.startsWith("sybase sql anywhere")) {
            return "sybase-asa";
        } else if (name.startsWith("sybase")) {
            return "sybase";
        } else if (name.startsWith("sql server azure")) {
            return "mssql-azure";
        } else if (name.startsWith("sql server")) {
            return "mssql";
        } else if (name.startsWith("postgres")) {
            return "postgres";
        } else if (name.startsWith("db2")) {
            return "db2";
        } else if (name.startsWith("derby")) {
            return "derby";
        } else if (name.startsWith("mongo")) {
            return "mongo";
        } else if (name.contains("big query")) {
            return "bigquery";
        } else if (name.contains("hana")) {
            return "hana";
        }
        for (String known : new String[] { "cassandra", "cosmos", "elasticsearch", "firebird", "greenplum", "h2",
                "hbase", "hsqldb", "ignite", "informix", "interbase", "kafka", "mariadb", "mysql", "nuodb",
                "opensearch", "oracle", "redshift", "snowflake", "sqlite", "teradata", "tibero", "voltdb" }) {
            if (name.equals(known)) {
                return known;
            }
        }
        return "unknown";
    }

    /**
     * A line such as "<b>12</b> tables", with the numbers added and removed behind it when not zero.
     */
    public static HorizontalLayout createCountLayout(IUIController controller, String key, int count) {
        return createCountLayout(controller, key, count, 0, 0);
    }

    public static HorizontalLayout createCountLayout(IUIController controller, String key, int count,
            int addedCount, int removedCount) {
        // The message is formatted with the count and an "s" is appended to its end unless count
        // is 1. For 12, a message ending in "table" becomes "…tables"; for 0 it becomes "…tables"
        // too.
        StringBuilder html = new StringBuilder(controller.getMessage(key, count));
        if (count != 1) {
            html.append("s");
        }
        if (addedCount > 0) {
            html.append(" <span style='color: var(--lumo-success-text-color)'>(+").append(addedCount).append(")</span>");
        }
        if (removedCount > 0) {
            html.append(" <span style='color: var(--lumo-error-text-color)'>(-").append(removedCount).append(")</span>");
        }
        // The outer span gives the Html component the single root element it requires, since the
        // built text can hold several sibling spans.
        HorizontalLayout layout = new HorizontalLayout(new Html("<span>" + html + "</span>"));
        layout.setPadding(false);
        layout.setSpacing(false);
        return layout;
    }

    /**
     * The names as chips that wrap, at most maxItems of them followed by a count of the rest. The
     * style name (such as "error" or "success") colors the chips.
     */
    public static FlexLayout createItemLayout(IUIController controller, List<String> itemList, String styleName,
            int maxItems) {
        FlexLayout layout = new FlexLayout();
        layout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        layout.getStyle().set("gap", "var(--lumo-space-xs)");
        // With maxItems 3 and five names, three chips are added and then "and 2 more". With
        // maxItems 0 and a non-empty list, only the "and N more" text is shown.
        int shown = 0;
        for (String item : itemList) {
            if (shown >= maxItems) {
                layout.add(new Span(controller.getMessage("and %s more", itemList.size() - shown)));
                break;
            }
            Span chip = new Span(item);
            chip.getElement().getThemeList().add("badge");
            if (styleName != null) {
                chip.getElement().getThemeList().add(styleName);
            }
            layout.add(chip);
            shown++;
        }
        return layout;
    }

    /**
     * The source and target endpoints of a link, side by side with an arrow, and the given detail
     * below them.
     */
    public static VerticalLayout createLinkLayout(IUIController controller, ConfigCanvasEndpoint source,
            ConfigCanvasEndpoint target, Component detail) {
        // The row is centered vertically so the 24-pixel icons line up with the arrow.
        HorizontalLayout linkLayout = new HorizontalLayout();
        linkLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        linkLayout.add(createEndpointLabel(controller, source), VaadinIcon.ARROW_RIGHT.create(),
                createEndpointLabel(controller, target));
        VerticalLayout layout = new VerticalLayout(linkLayout);
        layout.setPadding(false);
        if (detail != null) {
            layout.add(detail);
        }
        return layout;
    }

    /**
     * An endpoint as its database icon and id; with showUrl its connection URL stands below.
     */
    public static Component getEndpointLayout(IUIController controller, ConfigCanvasEndpoint endpoint, boolean showUrl) {
        Component label = createEndpointLabel(controller, endpoint);
        // Falls back to the bare label when the URL isn't wanted, the endpoint is null, or it has
        // no URL.
        if (!showUrl || endpoint == null || endpoint.getUrl() == null) {
            return label;
        }
        Span url = new Span(endpoint.getUrl());
        // The theme attribute asks for the small font size on the URL line.
        url.getElement().setAttribute("theme", "font-size-s");
        VerticalLayout layout = new VerticalLayout(label, url);
        layout.setPadding(false);
        layout.setSpacing(false);
        return layout;
    }

    static Component createEndpointLabel(IUIController controller, ConfigCanvasEndpoint endpoint) {
        HorizontalLayout label = new HorizontalLayout();
        label.setSpacing(false);
        label.getStyle().set("gap", "var(--lumo-space-xs)");
        label.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        // A null endpoint yields an empty label rather than failing.
        if (endpoint != null) {
            label.add(getEndpointIcon(controller.getContextPath(), endpoint.getType()), new Span(endpoint.getId()));
        }
        return label;
    }

    /**
     * Runs the command with the UI locked, unless the UI is gone (closed tab, ended session).
     */
    public static void securelyAccessUI(UI ui, Command command) {
        // A null UI is skipped. ui.access runs the command under the session lock, possibly later,
        // and throws UIDetachedException once the UI is detached, which is only logged here.
        if (ui != null) {
            try {
                ui.access(command);
            } catch (UIDetachedException e) {
                log.debug("UI is detached, update skipped");
            }
        }
    }

    public static String formatDate(IUIController controller, Date date) {
        return formatDate(controller, date, false);
    }

    /**
     * With compact, a date of today shows its time only.
     */
    public static String formatDate(IUIController controller, Date date, boolean compact) {
        // No date gives "", not null.
        if (date == null) {
            return "";
        }
        // compact defers to formatDateTime, which shows only the time for today's date.
        return compact ? formatDateTime(date) : new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    public static String formatDateWithPattern(IUIController controller, Date date, String pattern) {
        // The pattern goes straight to SimpleDateFormat, so an invalid one throws
        // IllegalArgumentException.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDateTime(Date dateTime) {
        if (dateTime != null) {
            // cal holds now and ref holds the given date, both in the default time zone.
            Calendar cal = Calendar.getInstance();
            Calendar ref = Calendar.getInstance();
            ref.setTime(dateTime);

            // The day and the year must both match; a day-of-year match alone would also hold for
            // the same day in another year.
            if (ref.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR) &&
                    ref.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                return TIMEFORMAT.format(dateTime);
            } else {
                return DATETIMEFORMAT.format(dateTime);
            }
        } else {
            // Unlike formatDate, a null date gives null here.
            return null;
        }
    }

    /**
     * "5m ago" for a date five minutes back; empty for no date.
     */
    public static String formatDateAgo(Date date) {
        if (date == null) {
            return "";
        }
        // A date 330000 ms back gives 330000 / 60000 = 5 minutes, so the result is "5m ago".
        return formatDurationLargestUnitOnlyShort(System.currentTimeMillis() - date.getTime()) + " ago";
    }

    public static String formatDuration(long timeInMs) {
        // The bounds are strict: exactly 60000 ms gives "60 s" and exactly 1000 ms gives "1000
        // ms". For 125500 ms, minutes is 2 and the seconds are (125500 - 120000) / 1000 = 5,
        // giving "2 m 5 s" with the milliseconds dropped.
        if (timeInMs > 60000) {
            long minutes = timeInMs / 60000;
            long seconds = (timeInMs - (minutes * 60000)) / 1000;
            return minutes + " m " + seconds + " s";
        } else if (timeInMs > 1000) {
            long seconds = timeInMs / 1000;
            return seconds + " s";
        } else {
            return timeInMs + " ms";
        }
    }

    /**
     * The three arrays are parallel and ordered from largest to smallest, so index i names the
     * same unit in each and the loops try days first.
     */
    static final long[] UNIT_MS = { 86400000L, 3600000L, 60000L, 1000L };
    static final String[] UNIT_NAMES = { "day", "hour", "minute", "second" };
    static final String[] UNIT_SHORT = { "d", "h", "m", "s" };

    /**
     * Every unit that is not zero, such as "1 day 2 hours 5 minutes"; below a second, milliseconds.
     */
    public static String formatDurationFull(long timeInMs) {
        if (timeInMs < 1000) {
            return timeInMs + (timeInMs == 1 ? " millisecond" : " milliseconds");
        }
        StringBuilder sb = new StringBuilder();
        long rest = timeInMs;
        // For 93900000 ms: 1 day leaves 7500000, 2 hours leave 300000, 5 minutes leave 0, and 0
        // seconds are skipped. The result is "1 day 2 hours 5 minutes", and milliseconds below a
        // second are dropped.
        for (int i = 0; i < UNIT_MS.length; i++) {
            long value = rest / UNIT_MS[i];
            rest -= value * UNIT_MS[i];
            if (value > 0) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(value).append(" ").append(UNIT_NAMES[i]).append(value == 1 ? "" : "s");
            }
        }
        return sb.toString();
    }

    /**
     * Only the largest unit, rounded down: "3d", "5h", "12m", "40s" or "250ms".
     */
    public static String formatDurationLargestUnitOnlyShort(long timeInMs) {
        // The first unit the time reaches wins, rounded down: 7200000 gives "2h" and 59999 gives
        // "59s".
        for (int i = 0; i < UNIT_MS.length; i++) {
            if (timeInMs >= UNIT_MS[i]) {
                return (timeInMs / UNIT_MS[i]) + UNIT_SHORT[i];
            }
        }
        return timeInMs + "ms";
    }

    /**
     * Only the largest unit of a count, with one decimal: "950", "1.2K", "3.4M" or "1.1B".
     */
    public static String formatNumericLargestUnitOnly(long value) {
        // The thresholds test the absolute value while the division keeps the sign, so -1500 gives
        // "-1.5K".
        long abs = Math.abs(value);
        if (abs >= 1000000000L) {
            // Locale.US fixes the decimal point whatever the server's locale; %.1f rounds to one
            // decimal, so 1250000 gives "1.3M".
            return String.format(Locale.US, "%.1fB", value / 1000000000.0);
        } else if (abs >= 1000000L) {
            return String.format(Locale.US, "%.1fM", value / 1000000.0);
        } else if (abs >= 1000L) {
            return String.format(Locale.US, "%.1fK", value / 1000.0);
        }
        return String.valueOf(value);
    }

    /**
     * "512 B", "1.5 KB", "20.0 MB", "3.2 GB".
     */
    public static String formatFileSize(long bytes) {
        // Below 1024 the byte count is shown as a whole number.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = { "KB", "MB", "GB", "TB", "PB" };
        double value = bytes;
        int unit = -1;
        // For 1536 bytes one division gives 1.5 at unit 0, so the result is "1.5 KB". The loop
        // stops at PB, so larger sizes are still shown in PB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * A monitor type id such as "batchError" as words: "Batch Error".
     */
    public static String formatMonitorType(String type) {
        if (type == null) {
            return "";
        }
        // Splits at changes of character type: "batchError" gives "batch" and "Error", which are
        // capitalized and joined as "Batch Error".
        String[] words = StringUtils.splitByCharacterTypeCamelCase(type);
        List<String> list = new ArrayList<>();
        for (String word : words) {
            list.add(StringUtils.capitalize(word));
        }
        return StringUtils.join(list, " ");
    }

    /**
     * A fresh Gson with default settings on every call, with no custom type adapters.
     */
    public static Gson getMonitorEventGson() {
        return new GsonBuilder().create();
    }

    public static List<String> toChannelIdList(List<NodeChannel> channels) {
        // The channel ids are kept in the order of the given list.
        List<String> channelIds = new ArrayList<>(channels.size());
        for (NodeChannel nodeChannel : channels) {
            channelIds.add(nodeChannel.getChannelId());
        }
        return channelIds;
    }

    /**
     * Channel ids to show on the dashboard, sorted. Channels carry data both ways, so the type
     * does not narrow the list. With console.web.hide.system.info on, only channels used by file
     * triggers and table triggers are listed, heartbeat and "0" are dropped, and config is always
     * added; otherwise every node channel is listed.
     */
    public static List<String> getConsoleDisplayChannelIds(ISymmetricEngine engine, RequestedActiveChannelType type) {
        List<String> channels = new ArrayList<>();
        // The parameter decides between the used channels only and every node channel.
        if (engine.getParameterService().is("console.web.hide.system.info")) {
            for (String channelId : getUsedChannelIds(engine)) {
                // Ids are trimmed to "" when null, so the empty check drops unset channels, and
                // the contains check removes duplicates from the two sources.
                if (!channelId.isEmpty() && !channelId.equals("heartbeat") && !channelId.equals("0")
                        && !channels.contains(channelId)) {
                    channels.add(channelId);
                }
            }
            if (!channels.contains("config")) {
                channels.add("config");
            }
        } else {
            // No filtering here, so heartbeat and system channels stay in the list.
            channels = toChannelIdList(engine.getConfigurationService().getNodeChannels(false));
        }
        // Natural String order, which is case-sensitive.
        Collections.sort(channels);
        return channels;
    }

    static List<String> getUsedChannelIds(ISymmetricEngine engine) {
        List<String> ids = new ArrayList<>();
        // File triggers are only consulted when file sync is enabled, and each adds both its
        // channel and its reload channel.
        if (engine.getParameterService().is("file.sync.enable")) {
            for (FileTriggerRouter ftr : engine.getFileSyncService().getFileTriggerRoutersForCurrentNode(true)) {
                if (ftr.getFileTrigger() != null) {
                    ids.add(StringUtils.trimToEmpty(ftr.getFileTrigger().getChannelId()));
                    ids.add(StringUtils.trimToEmpty(ftr.getFileTrigger().getReloadChannelId()));
                }
            }
        }
        for (TriggerRouter tr : engine.getTriggerRouterService().getTriggerRouters(false)) {
            // Trigger routers whose trigger id starts with the engine's table prefix are skipped.
            // The trigger is looked up by id and ignored when it isn't found.
            if (!tr.getTriggerId().startsWith(engine.getTablePrefix())) {
                Trigger t = engine.getTriggerRouterService().getTriggerById(tr.getTriggerId(), false);
                if (t != null) {
                    ids.add(StringUtils.trimToEmpty(t.getChannelId()));
                    ids.add(StringUtils.trimToEmpty(t.getReloadChannelId()));
                }
            }
        }
        return ids;
    }

    /**
     * Tells the user that triggers were saved but not synced, because another server holds the
     * sync triggers lock.
     */
    public static void notifySyncTriggersLockNotAcquired(Lock lock) {
        // A null lock, or one without holder or time, gives the message without those parts.
        String holder = lock == null ? null : lock.getLockingServerId();
        Date since = lock == null ? null : lock.getLockTime();
        CommonUiUtils.notifyError("Could not sync triggers because the sync triggers lock is held"
                + (holder != null ? " by " + holder : "") + (since != null ? " since " + formatDateTime(since) : "")
                + ". Try again when the lock is released.");
    }

    /**
     * Restarts the engine of the console in the background, after a change that needs it.
     */
    public static void restartSymmetric(IUIController controller, String reason) {
        // A missing console user is logged as a null user id.
        String userId = controller.getConsoleUser() == null ? null : controller.getConsoleUser().getUserId();
        restartSymmetric(controller.getSymmetricEngine(), userId, reason);
    }

    public static void restartSymmetric(ISymmetricEngine engine, String userId, String reason) {
        log.info("Restarting engine {} for user {} from {}", engine.getEngineName(), userId, reason);
        // The stop and start run on their own thread so the UI request returns at once. As a
        // daemon thread it does not keep the JVM alive, and its name carries the engine's name.
        Thread thread = new Thread(() -> {
            engine.stop();
            engine.start();
        }, "restart-" + engine.getEngineName());
        thread.setDaemon(true);
        thread.start();
    }

    public static boolean hasHelpHtml() {
        // The first call triggers the fetch of the user guide.
        return StringUtils.isNotBlank(getUserGuideText());
    }

    private static String getUserGuideText() {
        // Cached in a static field, so the guide is fetched once per JVM from this server's own
        // address. A failed fetch caches "", so it is never retried and help stays unavailable.
        if (userGuideText == null) {
            // Outside a request, such as on a background thread, "" is returned without caching,
            // so a later call within a request can still load the guide.
            VaadinServletRequest request = VaadinServletRequest.getCurrent();
            if (request == null) {
                return "";
            }
            // An IPv6 local address contains colons and must be bracketed in a URL, so "::1"
            // becomes "[::1]".
            String host = request.getLocalAddr().contains(":") ? "[" + request.getLocalAddr() + "]" : request.getLocalAddr();
            String base = request.getScheme() + "://" + host + ":" + request.getLocalPort()
                    + request.getContextPath();
            // loadUserGuide strips this "/app" again before adding the guide's path.
            loadUserGuide(base + "/app");
        }
        return userGuideText;
    }

    /**
     * synchronized with a second null check, so concurrent first requests fetch the guide only
     * once; the unsynchronized check in getUserGuideText is the fast path.
     */
    private static synchronized void loadUserGuide(String pageLocation) {
        if (userGuideText == null) {
            try {
                // The URI becomes the base address followed by /doc/html/user-guide.html.
                URI uri = new URI(StringUtils.removeEnd(pageLocation, "/app") + "/doc/html/user-guide.html");
                // Links in the help point at the guide's path, so the browser resolves them
                // against the address it reached the console by.
                userGuideUrl = uri.getRawPath();
                // IOUtils opens the URI's URL and reads the whole page as UTF-8.
                userGuideText = IOUtils.toString(uri, StandardCharsets.UTF_8);
            } catch (Exception e) {
                userGuideText = "";
            }
        }
    }

    /**
     * Hands the help of the section to the consumer once a request, and with it the user guide,
     * is known. The browser's location is not used to find the guide.
     */
    public static void passHelpHtmlToConsumer(String section, Consumer<String> consumer, boolean showAdvancedOptions) {
        UI ui = UI.getCurrent();
        // Runs at once when the guide is already cached or when there is no UI to defer to; in the
        // second case the help may come back empty.
        if (userGuideText != null || ui == null) {
            consumer.accept(getHelpHtml(section, showAdvancedOptions));
        } else {
            // The callback runs while the browser's reply is being handled, when a servlet request
            // is current and getUserGuideText can build the guide's address.
            ui.getPage().fetchCurrentURL(url -> consumer.accept(getHelpHtml(section, showAdvancedOptions)));
        }
    }

    public static String getHelpHtml(String section, boolean showAdvancedOptions) {
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // Reads the cached guide line by line; an empty guide yields empty help.
            BufferedReader reader = new BufferedReader(new StringReader(getUserGuideText()));
            boolean inSection = false;
            boolean inFields = false;
            boolean isAdvancedOptions = false;
            while ((line = reader.readLine()) != null) {
                // The section starts at the line carrying its id. That line itself is not copied,
                // because inFields is still false.
                if (!inSection && line.indexOf("id=\"" + section + "\"") != -1) {
                    inSection = true;
                } else if ((inSection && line.indexOf(" class=\"sect") != -1)
                        || (inSection && line.indexOf(" class=\"exampleblock\"") != -1)
                        || (inFields && line.indexOf(" class=\"imageblock\"") != -1)) {
                    // Stops at the next section heading or example block, or at an image once the
                    // field list has begun.
                    break;
                } else if (inSection && line.indexOf(" class=\"dlist\"") != -1) {
                    // Copying starts at the section's first description list, so any text before
                    // it is skipped; the dlist line itself is kept because the copy check comes
                    // after.
                    inFields = true;
                } else if (inSection && line.indexOf(" class=\"title\">Advanced Options") != -1) {
                    // From the Advanced Options title on, lines are copied only when
                    // showAdvancedOptions is set; the title line itself is dropped as well.
                    isAdvancedOptions = true;
                }

                if (inFields && (showAdvancedOptions || !isAdvancedOptions)) {
                    // Anchors inside the guide are made absolute and opened in a new tab:
                    // href="#x" becomes target='_blank' href="<guide path>#x".
                    line = line.replaceAll("href=\"#", "target='_blank' href=\"" + userGuideUrl + "#");
                    sb.append(line).append("\n");
                }
            }
            reader.close();
        } catch (Exception e) {
            // A read failure is logged and the help gathered so far is returned.
            log.warn("Could not read the help of section " + section, e);
        }
        return sb.toString();
    }

}
