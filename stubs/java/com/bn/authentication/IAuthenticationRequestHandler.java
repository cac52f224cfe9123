/*
 * Stand-in for the device's sign-in service handle: the signed-in user and the device's credentials.
 */
package com.bn.authentication;

public interface IAuthenticationRequestHandler {

    UserData getUserData();

    DeviceData getDeviceData();
}
