/*
 * Stand-in world: reads the data file (standin_world.json on the class path) that describes
 * what the device's outside services hold: the signed-in user, the cloud's accounts and their
 * data, and the device registry. The stand-in cloud, sign-in and device providers read it. The
 * file is read anew when a new device (application) starts, so the changes last for one run, and
 * each "minutes_ago" becomes a "time" (epoch ms) then.
 */
package com.bn.cloud;

import android.content.Context;

import com.bn.nook.app.EncoreUIApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StandInWorld {

    private static JSONObject sWorld;
    private static Context sDevice;

    public static synchronized JSONObject get() {
        if (sWorld == null || sDevice != EncoreUIApplication.getContext()) {
            sDevice = EncoreUIApplication.getContext();
            try (InputStream in = StandInWorld.class.getResourceAsStream("/standin_world.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                sWorld = new JSONObject(out.toString("UTF-8"));
                long now = System.currentTimeMillis();
                for (String list : new String[] { "feed", "lend_requests" }) {
                    JSONArray items = sWorld.getJSONArray(list);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        item.put("time", now - item.optLong("minutes_ago") * 60000L);
                    }
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("stand-in world data file unreadable", e);
            }
        }
        return sWorld;
    }
}
