/*
 * Stand-in for the device's sign-in service: hands out the signed-in user and the device token
 * described in the stand-in world's data file.
 */
package com.bn.authentication;

import android.content.Context;

import com.bn.cloud.StandInWorld;

import org.json.JSONObject;

public class AuthenticationManager {

    public static IAuthenticationRequestHandler getAuthenticationManager(Context context) {
        final JSONObject user = StandInWorld.get().optJSONObject("user");
        return new IAuthenticationRequestHandler() {
            @Override
            public UserData getUserData() {
                return new UserData(user.optLong("account_id"), user.optString("email"),
                        user.optString("first_name"), user.optString("last_name"));
            }

            @Override
            public DeviceData getDeviceData() {
                return new DeviceData(user.optString("device_token"));
            }
        };
    }
}
