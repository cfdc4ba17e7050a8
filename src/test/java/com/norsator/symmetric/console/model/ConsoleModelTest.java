/*
 * Exercises console model classes on their own, with no engine: ConsoleUser hashing and privilege
 * checks, Notification expressions chosen by the notification's type, and TableGroupHier column
 * lists and depth.
 */
package com.norsator.symmetric.console.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ConsoleModelTest {

    @Test
    void newPasswordIsHashedWithTheSaltAndMethodAndTheClearTextIsDropped() {
        ConsoleUser user = new ConsoleUser();
        user.setPassword("Secret-Pass-1");
        // With encryption on, the stored hash equals hashPassword of the clear text, the method
        // and the user's own salt. The next two lines show that changing either the salt or the
        // password changes the hash.
        user.updateEncryption(true, "SHA-512");
        String hash = user.getHashedPassword();
        assertEquals(ConsoleUser.hashPassword("Secret-Pass-1", "SHA-512", user.getSalt()), hash);
        assertNotEquals(ConsoleUser.hashPassword("Secret-Pass-1", "SHA-512", "other-salt"), hash);
        assertNotEquals(ConsoleUser.hashPassword("Secret-Pass-2", "SHA-512", user.getSalt()), hash);
        user.cleanupClearTextPassword();
        assertNull(user.getPassword());

        user.setPassword("Secret-Pass-1");
        // With encryption off the salt is cleared, and the hash is still made by hashPassword with
        // a null method and a null salt.
        user.updateEncryption(false, null);
        assertNull(user.getSalt());
        assertEquals(ConsoleUser.hashPassword("Secret-Pass-1", null, null), user.getHashedPassword());
    }

    @Test
    void privilegesGrantReadThroughWriteAndNothingWhenMissing() {
        ConsoleUser user = new ConsoleUser();
        // The privilege is built with false then true, yet read is granted at the next line, so
        // write access also grants read.
        user.setPrivileges(Collections.singletonMap("Nodes", new ConsolePrivilege("ops", "Nodes", false, true)));
        assertTrue(user.hasPrivilegeRead("Nodes"));
        assertTrue(user.hasPrivilegeWrite("Nodes"));
        // A screen with no privilege entry answers false rather than throwing.
        assertEquals(false, user.hasPrivilegeRead("Jobs"));
    }

    @Test
    void notificationExpressionIsStoredAsJsonAndReadBackByType() {
        Notification notification = new Notification();
        notification.setType("email");
        // Once the type is set, getExpression() already returns an EmailExpression before any
        // expression was stored.
        Notification.EmailExpression email = (Notification.EmailExpression) notification.getExpression();
        email.setEmails(Arrays.asList("ops@example.com"));
        email.setMonitorIds(Arrays.asList("CPU", "Disk"));
        // Changes made to the returned expression only count once it is set back on the
        // notification.
        notification.setExpression(email);

        Notification.Expression read = notification.getExpression();
        assertTrue(read instanceof Notification.EmailExpression);
        assertEquals(Arrays.asList("ops@example.com"), ((Notification.EmailExpression) read).getEmails());
        assertEquals(Arrays.asList("CPU", "Disk"), read.getMonitorIds());

        notification.setType("log");
        // The String cast picks the text overload. A null expression with type "log" reads back as
        // a LogExpression with an empty monitor list.
        notification.setExpression((String) null);
        assertTrue(notification.getExpression() instanceof Notification.LogExpression);
        assertTrue(notification.getExpression().getMonitorIds().isEmpty());
    }

    @Test
    void hierarchyColumnListsAreParsedAndTheRootPathCounted() {
        TableGroupHier root = new TableGroupHier();
        TableGroupHier child = new TableGroupHier();
        TableGroupHier grandChild = new TableGroupHier();
        child.setParent(root);
        grandChild.setParent(child);
        // Spaces around each name are trimmed and the empty entry after the trailing comma is
        // dropped, leaving two names.
        grandChild.setLocalColumnNames(" order_id , line_no ,");
        assertArrayEquals(new String[] { "order_id", "line_no" }, grandChild.getParsedLocalColumnNames());
        assertEquals(0, root.getRootParentPathLength());
        // The grandchild is two parent links from the root; the root itself counts zero.
        assertEquals(2, grandChild.getRootParentPathLength());
        // With no parent column names set, the parsed list is an empty array, not null.
        assertEquals(0, root.getParsedParentColumnNames().length);
    }
}
