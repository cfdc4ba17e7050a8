/*
 * Provides a base Vaadin vertical layout for dashboard panels, plus static helpers that pick
 * channels to show, build a panel header row, and turn byte counts, durations and row rates into
 * text. Subclasses implement clearData, refreshData(engine) and refreshUI, and put their widgets
 * into the content layout that the constructor adds. The channel helpers read from the engine's
 * configuration service through UiUtils. The formatting helpers depend only on their arguments,
 * except readableDateFromNow, which compares against the current time.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasElement;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDashboardPanel extends VerticalLayout {
    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected IUIController controller;
    protected VerticalLayout content;
    
    protected Timer trackRemoteStatusTimer = null;
    /**
     * Static, so one flag is shared by every panel instance in the JVM, while
     * trackRemoteStatusTimer belongs to each instance.
     */
    protected static AtomicBoolean remoteStatusTimerRunningFlag = new AtomicBoolean(false);
    
    public abstract void clearData();
    public abstract void refreshData(ISymmetricEngine engine);
    public abstract void refreshUI();
        
    /**
     * Sets CSS class names on the panel and removes padding and spacing, then adds content as the
     * panel's first child, so subclass widgets sit inside content rather than directly in the
     * panel.
     */
    public AbstractDashboardPanel(String title, IUIController controller) {
        this.controller = controller;
        
        addClassName("dashboard_vertical_layout");
        addClassName("col-md-12");
        addClassName("mb-2");
        
        setPadding(false);
        setSpacing(false);
        
        content = new VerticalLayout();
        content.addClassName("dashboard_panel_content");
        add(content);
    }
    
    /**
     * Copies the id list into a HashSet, which drops duplicates and does not keep the list's
     * order.
     */
    public static Set<String> getConsoleDisplayChannelSet(ISymmetricEngine engine, UiUtils.RequestedActiveChannelType type) {   
        Set<String> channels = new HashSet<>();
        channels.addAll(UiUtils.getConsoleDisplayChannelIds(engine, type));
        
        return channels;
    }
    
    /**
     * Keeps every channel id except config, system and heartbeat; the result follows the iteration
     * order of the map's values.
     */
    public static List<String> getDataAndFileChannelIds(ISymmetricEngine engine) {
        List<String> channels = new ArrayList<>();
        for (Channel channel : engine.getConfigurationService().getChannels(false).values()) {
            if (!channel.getChannelId().equals("config") &&
                !channel.getChannelId().equals("system") &&
                !channel.getChannelId().equals("heartbeat")) {
                channels.add(channel.getChannelId());
            }
        }
        return channels;
    }
    
    /**
     * Looks up each display id through the configuration service and skips ids with no Channel
     * (null). The result keeps the id order but can be shorter than the id list.
     */
    public static List<Channel> getConsoleDisplayChannels(ISymmetricEngine engine, UiUtils.RequestedActiveChannelType type) {        
        List<String> channelIds = UiUtils.getConsoleDisplayChannelIds(engine, type);
        
        List<Channel> channels = new ArrayList<>();
        for (String channelId : channelIds) {
            Channel channel = engine.getConfigurationService().getChannel(channelId);
            if (channel != null) {
                channels.add(channel);
            }
        }
        
        return channels;
    }
    
    /**
     * Passes a null layout, so the header has no trailing component.
     */
    public static HorizontalLayout buildHeader(String label, 
            Span summarySpan, Icon headerIcon) {
        
        return buildHeader(label, summarySpan, headerIcon, null);

    }
    
    /**
     * Builds a row of the icon, then a column holding the label and the optional summary, then the
     * optional layout centred vertically. setClassName replaces any class names already on the
     * passed icon and summary span, so callers' own classes on them are lost.
     */
    public static HorizontalLayout buildHeader(String label, 
            Span summarySpan, Icon headerIcon, Component layout) {
        
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.addClassName("info-header-layout");
        
        headerIcon.setClassName("info-header-icon");
        
        Span headerSpan = new Span(label);
        headerSpan.setClassName("info-header");
        
        headerLayout.add(headerIcon);
        headerLayout.setWidthFull();
        
        VerticalLayout headerMessages = new VerticalLayout();
        headerMessages.setMargin(false);
        headerMessages.setSpacing(false);
        headerMessages.setPadding(false);
        
        headerMessages.add(headerSpan);
        if (summarySpan != null) {
            summarySpan.setClassName("info-header-summary");
            summarySpan.setWidthFull();
            summarySpan.getElement().setAttribute("theme", "font-size-s");
            headerMessages.add(summarySpan);
        }
        // Clears the width that VerticalLayout has by default, so the flex grow of 1 set below
        // decides how much room the column takes next to the icon and the trailing layout.
        headerMessages.setWidth(null);
        headerLayout.add(headerMessages);
        headerLayout.setFlexGrow(1, headerMessages);

        if (layout != null) {
            headerLayout.add(layout);
            headerLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, layout);
        }
        headerSpan.setWidth(null);

        return headerLayout;
    }
    
    /**
     * Example with si false and 1536: unit is 1024 and exp is floor(log 1536 / log 1024) = 1,
     * giving prefix "Ki" and 1536/1024 = 1.5, so the result is "1.5 KiB". With si true, 1500 gives
     * "1.5 kB". Values below the unit, negatives included, come back as plain bytes. The decimal
     * separator follows the default locale.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }    
    
    /**
     * Formats the span from source to source plus toMillis. A null source gives "", and exactly 0
     * gives "0" rather than " < 1s ". A negative toMillis puts the target before source, so the
     * end is clamped to source, the span is zero, and the result is " < 1s ".
     */
    public static String readableDate(Date source, long toMillis) {
        if (source == null) {
            return "";
        }
        if (toMillis == 0) {
            return "0";
        }
        
        String duration = null;
        Date target = new Date(source.getTime() + toMillis);

        duration = DurationFormatUtils.formatPeriod(
                source.getTime(),
                (target.getTime() >= source.getTime()) ? target.getTime() : source.getTime(),
                " d 'd ' H 'h ' m 'm ' s 's'");
        
        // remove entries that are 0
        duration = StringUtils.replaceOnce(duration, " 0 d", "");
        // Each zero field is removed; the leading space in the search text keeps values such as 10
        // or 20 from matching. Example: 3,725,000 ms drops " 0 d" and leaves 1 h, 2 m and 5 s with
        // leading spaces. Under one second, all four fields go, only spaces remain, and the trim
        // check returns " < 1s ".
        duration = StringUtils.replaceOnce(duration, " 0 h", "");
        duration = StringUtils.replaceOnce(duration, " 0 m", "");
        duration = StringUtils.replaceOnce(duration, " 0 s", "");
        
        return (duration.trim().length() == 0) ? " < 1s " : duration; 
    }
    
    /**
     * Formats a plain length of time. Exactly 0 returns "0". A negative value is clamped to 0 and
     * so yields " < 1s ".
     */
    public static String readableDate(long toMillis) {
        if (toMillis == 0) {
            return "0";
        }
        String duration = null;
        
        duration = DurationFormatUtils.formatDuration(
                (toMillis > 0) ? toMillis : 0,
                " d 'd ' H 'h ' m 'm ' s 's'");
        
        // remove entries that are 0
        duration = StringUtils.replaceOnce(duration, " 0 d", "");
        duration = StringUtils.replaceOnce(duration, " 0 h", "");
        duration = StringUtils.replaceOnce(duration, " 0 m", "");
        duration = StringUtils.replaceOnce(duration, " 0 s", "");
        
        return (duration.trim().length() == 0) ? " < 1s " : duration;       
    }
    
    /**
     * Formats the span between two dates. Either date being null gives "". A target before source
     * is clamped to source and yields " < 1s ".
     */
    public static String readableDate(Date source, Date target) {
        if (source == null || target == null) {
            return "";
        }
        String duration = null;
        duration = DurationFormatUtils.formatPeriod(
                source.getTime(),
                (target.getTime() >= source.getTime()) ? target.getTime() : source.getTime(),
                " d 'd ' H 'h ' m 'm ' s 's'");
        
        // remove entries that are 0
        duration = StringUtils.replaceOnce(duration, " 0 d", "");
        duration = StringUtils.replaceOnce(duration, " 0 h", "");
        duration = StringUtils.replaceOnce(duration, " 0 m", "");
        duration = StringUtils.replaceOnce(duration, " 0 s", "");
        
        return (duration.trim().length() == 0) ? " < 1s " : duration; 
    }

    /**
     * A new SimpleDateFormat is made on each call, so no formatter instance is shared between
     * threads.
     */
    public static String readableDateFromNowFull(Date source) {
        return readableDateFromNow(source, new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"));
    }

    public static String readableDateFromNowShort(Date source) {
        return readableDateFromNow(source, new SimpleDateFormat("MM/dd/yyyy"));
    }

    /**
     * Sources more than one day old are shown as a calendar date using sdf. Newer ones are shown
     * relative to now with an " ago" suffix.
     */
    public static String readableDateFromNow(Date source, SimpleDateFormat sdf) {
        String duration = "";
        
        if (source == null) {
            return duration;
        }

        Date target = new Date();

        // 1000*60*60*24 is 86,400,000 ms, which fits in an int.
        if ((target.getTime() - source.getTime()) > (1000 * 60 * 60 * 24)) {
            duration = sdf.format(source);
        } else {
            duration = DurationFormatUtils.formatPeriod(
                    source.getTime(),
                    (target.getTime() >= source.getTime()) ? target.getTime() : source.getTime(),
                    " d 'd ' H 'h ' m 'm ' s 's ago'");
            duration = StringUtils.replaceOnce(duration, " 0 d", "");
            duration = StringUtils.replaceOnce(duration, " 0 h", "");
            // Seconds are not stripped here, so a source under a second old, or one in the future
            // (clamped to a zero span), shows as "0 s ago".
            duration = StringUtils.replaceOnce(duration, " 0 m", "");
        }

        return (duration.trim().length() == 0) ? " < 1s " : duration;
    }
    
    /**
     * Computes rows per second from a row count and the milliseconds between two dates. Zero or
     * negative counts give "0". Equal dates are treated as 1 ms, so the count is multiplied by
     * 1000.
     */
    public static String getRowsPerSec(long dataCount, Date startDate, Date endDate) {
        String value = "0";
        if (dataCount > 0) {
            if (startDate.getTime() == endDate.getTime()) {
                return Long.toString(dataCount * 1000);
            }

            try {
                BigDecimal count = new BigDecimal(dataCount);
                BigDecimal processingTime = new BigDecimal(endDate.getTime() - startDate.getTime());
                // Both the division and the multiplication round to 2 significant digits, HALF_UP.
                // Example: 12345 rows over 4000 ms gives 3.08625, rounded to 3.1, times 1000 is
                // 3100, so the result is "3100". 5 rows over 3000 ms gives 0.0017 times 1000,
                // which is "1.7".
                MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
                DecimalFormat format = new DecimalFormat("#.##");
                value = format.format(count.divide(processingTime, mc).multiply(new BigDecimal(1000), mc));

            } catch (Exception ex) {
                // math error
                value = "err";
            }
        }

        return value;
    }
}
