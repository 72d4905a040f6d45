/*
 * Callback receiving external events (number, type, data) and message listeners.
 */
package com.lannolor.agave;

import unnamed.SmsListener;

public interface EventListener {
    void onEvent(String inNumber, int inExternalType, String inExternalData);
    void onMessage(SmsListener smsListener);
}
