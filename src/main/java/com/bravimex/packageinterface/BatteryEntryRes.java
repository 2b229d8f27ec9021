/*
 * Carries resource ids for battery usage labels and icons, which BatteryEntryEx.setRes hands to
 * BatteryEntry. The fields are package-private, so code in this package reads them directly and no
 * getters exist. Names prefixed with string are meant to hold string resource ids, and names
 * prefixed with drawable hold drawable ids.
 */
package com.bravimex.packageinterface;

public class BatteryEntryRes {
    /**
     * Not among the constructor's parameters, so it holds 0 after construction.
     */
    int drawableIc_corp_icon;
    int stringPower_idle;
    int drawableIc_settings_phone_idle;
    int stringPower_cell;
    int drawableIc_settings_cell_standby;
    int stringPower_phone;
    int drawableIc_settings_voice_calls;
    int stringPower_wifi;
    int drawableIc_settings_wifi;
    int stringPower_bluetooth;
    int drawableIc_settings_bluetooth;
    int stringPower_screen;
    int drawableIc_settings_display;
    /**
     * The flashlight label is the only power label here that has no drawable id next to it.
     */
    int stringPower_flashlight;
    int stringRunning_process_item_removed_user_label;
    int stringPower_unaccounted;
    int drawableIc_power_system;
    int stringPower_overcounted;
    int stringProcess_kernel_label;
    int stringProcess_mediaserver_label;
    int stringManaged_user_title;
    int stringUnknown;
    int stringRunning_process_item_user_label;
    
    /**
     * All 22 parameters are int and positional, so two swapped arguments still compile and only
     * show up as the wrong text or icon. Callers must pass the ids in exactly this order. For each
     * of idle, cell, phone, wifi, bluetooth and screen, a string id comes first and its drawable
     * id follows.
     */
    public BatteryEntryRes(
    	int stringPower_idle,
    	int drawableIc_settings_phone_idle,
    	int stringPower_cell,
    	int drawableIc_settings_cell_standby,
    	int stringPower_phone,
    	int drawableIc_settings_voice_calls,
    	int stringPower_wifi,
    	int drawableIc_settings_wifi,
    	int stringPower_bluetooth,
    	int drawableIc_settings_bluetooth,
    	int stringPower_screen,
    	int drawableIc_settings_display,
    	int stringPower_flashlight,
    	int stringRunning_process_item_removed_user_label,
    	int stringPower_unaccounted,
    	int drawableIc_power_system,
    	int stringPower_overcounted,
    	int stringProcess_kernel_label,
    	int stringProcess_mediaserver_label,
    	int stringManaged_user_title,
    	int stringUnknown,
    	int stringRunning_process_item_user_label
    	) {
    	this.stringPower_idle = stringPower_idle;
    	this.drawableIc_settings_phone_idle = drawableIc_settings_phone_idle;
    	this.stringPower_cell = stringPower_cell;
    	this.drawableIc_settings_cell_standby = drawableIc_settings_cell_standby;
    	this.stringPower_phone = stringPower_phone;
    	this.drawableIc_settings_voice_calls = drawableIc_settings_voice_calls;
    	this.stringPower_wifi = stringPower_wifi;
    	this.drawableIc_settings_wifi = drawableIc_settings_wifi;
    	this.stringPower_bluetooth = stringPower_bluetooth;
    	this.drawableIc_settings_bluetooth = drawableIc_settings_bluetooth;
    	this.stringPower_screen = stringPower_screen;
            this.drawableIc_settings_display = drawableIc_settings_display;
    	this.stringPower_flashlight = stringPower_flashlight;
    	this.stringRunning_process_item_removed_user_label = stringRunning_process_item_removed_user_label;
    	this.stringPower_unaccounted = stringPower_unaccounted;
    	this.drawableIc_power_system = drawableIc_power_system;
    	this.stringPower_overcounted = stringPower_overcounted;
    	this.stringProcess_kernel_label = stringProcess_kernel_label;
    	this.stringProcess_mediaserver_label = stringProcess_mediaserver_label;
    	this.stringManaged_user_title = stringManaged_user_title;
    	this.stringUnknown = stringUnknown;	
    	this.stringRunning_process_item_user_label = stringRunning_process_item_user_label;
	
    }

}
