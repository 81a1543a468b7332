/*
 * Passes the JSON text to every session whose id is in keys, through onPosted with the timestamp,
 * and then to the base listener. The background step only serializes the JSON.
 */
package app.task;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

import app.manager.SessionManager;
import app.session.Session;

public class PostTask extends JsonTask {

    public PostTask(Source source, HashSet keys, JSONObject json, long timestamp) {
        super(source, keys, json, timestamp);
    }

    private void notifyListeners(String message) {
        SessionManager service = SessionManager.getInstance();

        if (service != null) {
            for (Session listener : (Collection<Session>) service.getSessions()) {
                if (keys.contains(listener.getId())) {
                    listener.getHandler().onPosted(message, timestamp);
                }
            }
        }
    }

    @Override
    protected void deliverResult(String message) {
        // Unlike the fetch task, there is no empty check here, so matching sessions are told on
        // every completion.
        notifyListeners(message);

        super.deliverResult(message);
    }

    @Override
    protected String doInBackground(Object... params) {
        return json.toString();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }
}
