/*
 * Extension point for a notification channel: notify delivers a notification for its monitor
 * events, and getName identifies the channel.
 */
package com.norsator.symmetric.notification;

import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;

import java.util.List;

import org.norsator.extension.IExtensionPoint;

public interface INotificationType extends IExtensionPoint {
    public void notify(Notification notification, List<MonitorEvent> monitorEvents);

    public String getName();
}
