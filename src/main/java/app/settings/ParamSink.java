package app.settings;

/**
 * Lets RequestParams fill different builder types through one interface.
 */
public abstract class ParamSink {
    /**
     * Puts a new name/value pair into the sink object.
     * @param name name
     * @param value value.
     */
    public abstract void put(String name, String value);

    public static ParamSink fromBuilder(final q9.r_2.a_2 builder) {
        return new ParamSink() {
            @Override
            public void put(String name, String value) {
                // A null value is sent as an empty string, so the name is always added.
                builder.a(name, value == null ? "" : value);
            }
        };
    }

    public static ParamSink fromRequest(final q9.x_2.a_2 builder) {
        return new ParamSink() {
            @Override
            public void put(String name, String value) {
                builder.a(name, value == null ? "" : value);
            }
        };
    }
}
