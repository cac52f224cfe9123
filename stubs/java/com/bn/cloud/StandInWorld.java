/*
 * Stand-in world: reads the data file (standin_world.json on the class path) that describes
 * what the device's outside services hold: the signed-in user, the cloud's accounts and their
 * data, and the device registry. The stand-in cloud, sign-in and device providers read it.
 */
package com.bn.cloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StandInWorld {

    private static JSONObject sWorld;

    public static synchronized JSONObject get() {
        if (sWorld == null) {
            try (InputStream in = StandInWorld.class.getResourceAsStream("/standin_world.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                sWorld = new JSONObject(out.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("stand-in world data file unreadable", e);
            }
        }
        return sWorld;
    }
}
