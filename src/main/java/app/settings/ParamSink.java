/*
 * Adapts OkHttp's form and multipart body builders to a single put(name, value) call, so the
 * request helpers can fill either kind of body. Both adapters send null values as empty strings
 * instead of skipping them.
 */
package app.settings;

import okhttp3.FormBody;
import okhttp3.MultipartBody;

public abstract class ParamSink {
    /**
     * Puts a new name/value pair into the sink object.
     * @param name name
     * @param value value.
     */
    public abstract void put(String name, String value);

    public static ParamSink fromBuilder(final FormBody.Builder builder) {
        return new ParamSink() {
            @Override
            public void put(String name, String value) {
                builder.add(name, value == null ? "" : value);
            }
        };
    }

    public static ParamSink fromRequest(final MultipartBody.Builder builder) {
        return new ParamSink() {
            @Override
            public void put(String name, String value) {
                builder.addFormDataPart(name, value == null ? "" : value);
            }
        };
    }
}
