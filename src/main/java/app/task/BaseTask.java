/*
 * Wraps AsyncTask with a Source that exports and imports JSON and an optional Listener. Once the
 * background work finishes, onPostExecute passes the result to deliverResult, which tells the
 * listener and ignores the message itself.
 */
package app.task;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class BaseTask extends AsyncTask {
    public interface Source {
        JSONObject buildJson();

        void applyJson(JSONObject json);
    }

    public interface Listener {
        void onTaskDone(BaseTask worker);
    }

    protected final Source source;
    private Listener listener;

    public BaseTask(Source source) {
        this.source = source;
    }

    public void executeWith(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }

    protected void deliverResult(String message) {
        // Read once, so the null check and the call use the same listener.
        Listener tmp = listener;

        if (tmp != null) {
            tmp.onTaskDone(this);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object message) {
        deliverResult((String) message);
    }
}
