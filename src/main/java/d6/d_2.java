/*
 * Turns analytics events into string breadcrumbs for a registered receiver. Method a stores the
 * e6.a_2 receiver. Method b drops events until a receiver exists; after that it serializes the
 * event name and Bundle to JSON and passes the result, prefixed with $A$:, to the receiver's a
 * method.
 */
package d6;

import android.os.Bundle;

import c6.g_2;

import org.json.JSONException;
import org.json.JSONObject;

public class d_2 implements b_2, e6.b_2 {
    private e6.a_2 receiver;

    private static String serializeEvent(String event, Bundle params) throws JSONException {
        JSONObject object = new JSONObject();
        JSONObject paramsJson = new JSONObject();
        // Each Bundle entry is put as it is, so event open with id 7 yields name open and
        // parameters {"id":7}.
        for (String key : params.keySet()) {
            Object obj = params.get(key);
            paramsJson.put(key, obj);
        }
        object.put("name", event);
        object.put("parameters", paramsJson);
        return object.toString();
    }

    @Override
    public void a(e6.a_2 analyticsListener) {
        this.receiver = analyticsListener;
        g_2.f().b("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void b(String str, Bundle bundle) {
        // Reading the field once into a local makes the null check and the call use the same
        // receiver.
        e6.a_2 current = receiver;
        if (current != null) {
            try {
                current.a("$A$:" + serializeEvent(str, bundle));
            } catch (JSONException e) {
                g_2.f().k("Unable to serialize Firebase Analytics event to breadcrumb.");
            }
        }
    }
}
