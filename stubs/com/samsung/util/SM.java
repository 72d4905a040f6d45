/*
 * Stand-in for com.samsung.util.SM, a short message of the Samsung SMS API, which MicroEmulator
 * does not serve. Only the members SmsSender calls: the text and the destination address.
 */
package com.samsung.util;

public class SM {
    String data;
    String destAddress;

    public SM() {
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDestAddress(String address) {
        this.destAddress = address;
    }
}
