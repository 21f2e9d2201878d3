/*
 * Pairs a menu entry with its current setting value. Each entry kind carries the string resources
 * used to label it.
 */
package com.zallarix.mychildren.contents;

import android.content.Context;

import com.altato.mychildren.R;

public class MenuItem {
    /**
     * Each constant wraps an array of string resource IDs. Only index 0 is ever read, as the
     * title.
     */
    public enum MENU {
        NOTIFICATION_CENTER_NOTIFY(new int[]{R.string.notification_center_setting_service_status}),
        NOTIFICATION_CENTER_NOTIFY_BATTERY_STATUS(new int[]{R.string.notification_center_setting_battery_status}),
        NOTIFICATION_CENTER_NOTIFY_MODE(new int[]{R.string.notification_center_setting_notify_mode}),
        NOTIFICATION_CENTER_NOTIFY_MODE_SOUND(new int[]{R.string.notification_center_setting_notify_mode_sound}),
        NOTIFICATION_CENTER_NOTIFY_MODE_VIBRATE(new int[]{R.string.notification_center_setting_notify_mode_vibrate}),
        NOTIFICATION_CENTER_NOTIFY_MODE_SILENT(new int[]{R.string.notification_center_setting_notify_mode_silent}),
        ;

        /**
         * Lets a setting value produce its own display text, using the Context for resource
         * lookups.
         */
        public interface VALUE {
            String toString(Context context);
        }

        private final int[] values;

        private MENU(int[] values) {
            this.values = values;
        }

        public String getTitle(Context context) {
            // Resolves the first resource ID through the given Context.
            return context.getString(values[0]);
        }
    }

    public MENU menu;
    /**
     * Untyped on purpose. The adapter handles Boolean, VALUE, String or null values differently.
     */
    public Object value;

    public MenuItem(MENU menu, Object value) {
        this.menu = menu;
        this.value = value;
    }
}
