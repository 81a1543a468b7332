/*
 * Applies fetched JSON to the source on the background thread, unless the source already builds
 * equal JSON. It then tells each session whose id is in keys, through onFetched with the text and
 * timestamp, before the base listener.
 */
package app.task;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

import app.manager.SessionManager;
import app.session.Session;
import app.util.JsonUtils;

public class FetchTask extends JsonTask {

    public FetchTask(Source source, HashSet keys, JSONObject json, long timestamp) {
        super(source, keys, json, timestamp);
    }

    private void notifyListeners(String message) {
        SessionManager service = SessionManager.getInstance();

        if (service != null) {
            for (Session listener : (Collection<Session>) service.getSessions()) {
                if (keys.contains(listener.getId())) {
                    listener.getHandler().onFetched(message, timestamp);
                }
            }
        }
    }

    @Override
    protected void deliverResult(String message) {
        // A null result means nothing changed, so sessions hear nothing, but the base listener is
        // still called.
        if (!TextUtils.isEmpty(message)) {
            notifyListeners(message);
        }

        super.deliverResult(message);
    }

    @Override
    protected String doInBackground(Object... params) {
        // nothing to deliver when the source already holds this JSON
        if (JsonUtils.sameJson(json, source.buildJson())) {
            return null;
        }

        // Runs on the AsyncTask worker thread, so applyJson is not called on the main thread.
        source.applyJson(json);

        return json.toString();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }
}
