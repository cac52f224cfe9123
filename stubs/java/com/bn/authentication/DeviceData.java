/*
 * Stand-in for the device's sign-in service: the registered device's token.
 */
package com.bn.authentication;

public class DeviceData {

    private final String mToken;

    public DeviceData(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
