/*
 * Supplies the license-specific message and settings keys for an expiration reminder; the shared
 * reminder logic lives in ExpirationReminderDialog.
 */
package com.norsator.symmetric.console.ui.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.norsator.properties.TypedProperties;

public class LicenseExpirationReminderDialog extends ExpirationReminderDialog {

    private static final long serialVersionUID = 1L;
    

    public LicenseExpirationReminderDialog(IUIController controller, long msUntilExpiration) {
        super(controller, msUntilExpiration);
    }
    
    @Override
    String getReminderMessage() {
        // Placeholders are filled in order: days, a plural suffix, hours, a plural suffix.
        return "<b>Your license will expire in %d day%s and %d hour%s.</b>";
    }

    @Override
    public long getLastRemindTime(TypedProperties settings) {
        // The pattern matches the text that Date.toString produces.
        DateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
        long value = 0;
        try {
            String date = settings.get("license.expire.last.remind.time");
            // Any failure, including a missing or unparseable value, leaves the result at 0.
            value = format.parse(date).getTime();
        } catch (Exception e) {
        }
        return value;
    }

    @Override
    void setLastRemindTime(TypedProperties settings, String value) {
        settings.setProperty("license.expire.last.remind.time", value);
    }

    @Override
    String getLastRemindInterval(TypedProperties settings) {
        return settings.get("license.expire.remind.interval");
    }

    @Override
    void setLastRemindInterval(TypedProperties settings, long value) {
        settings.setProperty("license.expire.remind.interval", value);
    }
    

    
}
