/*
 * Holds the image paths for buttons, status bullets and node markers as string constants, plus one
 * built-in Vaadin icon. Callers use the constants instead of literal paths, so each path is
 * changed in one place. A wrong path is not caught at compile time and only shows up as a missing
 * image.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.icon.VaadinIcon;

public final class ButtonIcon {

    /**
     * The private constructor and the final class make this a constant holder that is never
     * instantiated.
     */
    private ButtonIcon() {
    }

    public static final String BULLET_GREEN = "/icons/bullet_green.png";
    public static final String BULLET_WHITE = "/icons/bullet_white.png";
    public static final String BULLET_RED = "/icons/bullet_red.png";
    public static final String BULLET_YELLOW = "/icons/bullet_yellow.png";
    /**
     * LOGO is the only path under /images; every other path is under /icons.
     */
    public static final String LOGO = "/images/logo.png";
    public static final String WAND = "/icons/wand.png";
    public static final String DOWNLOAD = "/icons/download.png";
    public static final String HELP = "/icons/help.png";
    public static final String ACCEPT = "/icons/accept.png";
    /**
     * This is the only constant that is not a String. It is a VaadinIcon enum value rather than a
     * path, so it goes to Vaadin's icon API, not to an image source.
     */
    public static final VaadinIcon REFRESH = VaadinIcon.REFRESH;
    public static final String REFRESH_GRAY = "/icons/refresh-gray.png";
    public static final String JOBS_ICON = "/icons/jobs-icon.png";
    /**
     * Constant names and file names do not always match; GEAR, for example, points to wrench.png.
     * Look up images by the constant, not the file.
     */
    public static final String GEAR = "/icons/wrench.png";
    public static final String EXECUTE = "/icons/application_go.png";
    public static final String EXECUTE_SCRIPT = "/icons/script_go.png";
    public static final String RUN = "/icons/run.png";
    public static final String RUN_SCRIPT = "/icons/run_script.png";
    public static final String FIND = "/icons/find.png";
    public static final String EXCEL = "/icons/excel.png";
    public static final String ONLINE = "/icons/arrow_up.png";
    public static final String ERROR = "/icons/exclamation.png";
    public static final String TICK = "/icons/tick.png";
    /**
     * WARN uses error.png, while ERROR uses exclamation.png.
     */
    public static final String WARN = "/icons/error.png";
    public static final String INFO = "/icons/information.png";
    public static final String ARROW_LEFT = "/icons/arrow_left.png";
    public static final String ARROW_RIGHT = "/icons/arrow_right.png";
    public static final String ARROW_LEFT_RIGHT = "/icons/arrow_left_right.png";
    public static final String FOLDER = "/icons/folder.png";
    public static final String FILE = "/icons/text.png";
    public static final String TABLE = "/icons/table.png";
    public static final String TABLES = "/icons/table_multiple.png";
    public static final String TABLE_EDIT = "/icons/table_edit.png";
    public static final String DEMO = "/icons/demo.png";
    public static final String SERVER = "/icons/server.png";
    public static final String SERVER2 = "/icons/master.png";
    public static final String BROKEN_LINK = "/icons/link_break.png";
    /**
     * CLIENT and REMOTE_CLIENT hold the same literal path, but changing one constant does not
     * change the other.
     */
    public static final String CLIENT = "/icons/node.png";
    public static final String DATABASE = "/icons/database.png";
    public static final String LOCAL_CLIENT = "/icons/node-local.png";
    /**
     * The _DARK constants are separate paths. Nothing here chooses between a constant and its
     * _DARK variant, so the caller must pick one by theme.
     */
    public static final String LOCAL_CLIENT_DARK = "/icons/node-local_dark.png";
    public static final String REMOTE_CLIENT = "/icons/node.png";
    public static final String REMOTE_CLIENT_DARK = "/icons/node_dark.png";
    public static final String REPLACE = "/icons/write.png";
    public static final String REPLACE_DARK = "/icons/write_dark.png";
    public static final String RECONNECT = "/icons/link.png";
    public static final String RECONNECT_DARK = "/icons/link_dark.png";
    public static final String LOGOUT = "/icons/door_in.png";
    public static final String IMPORT = "/icons/import.png";
    public static final String EXPORT = "/icons/export.png";
    public static final String FILL = "/icons/fill.png";
    public static final String HISTORY = "/icons/history.png";
    public static final String NEW_WINDOW = "/icons/window.png";
    public static final String COMMIT = "/icons/commit.png";
    public static final String ROLLBACK = "/icons/rollback.png";
    public static final String HOURGLASS = "/icons/hourglass.png";
    public static final String SETTINGS = "/icons/settings.png";

}
