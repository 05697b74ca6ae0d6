/*
 * Stand-in for the Nokia UI API's DeviceControl (com.nokia.mid.ui), which no registry serves here.
 * The host has no backlight: setting the lights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
