/*
 * Stand-in for com.samsung.util.SMS of the Samsung SMS API, which MicroEmulator does not serve:
 * the device's SMS network. Only the member SmsSender calls. The network here delivers nothing:
 * send takes the message and it goes nowhere.
 */
package com.samsung.util;

public class SMS {

    public static void send(SM message) {
    }
}
