/*
 * Builds a ContextSettings from the Android Context that its one provider yields; get() casts the
 * provider's value and passes it to createFromContext, making a new object on every call.
 */
package app.di;

import android.content.Context;

public final class ContextFactory implements l7.b_2 {
    private final y7.a_2 contextProvider;

    public ContextFactory(y7.a_2 provider) {
        this.contextProvider = provider;
    }

    public static ContextFactory create(y7.a_2 provider) {
        return new ContextFactory(provider);
    }

    public static ContextSettings createFromContext(Context context) {
        return new ContextSettings(context);
    }

    public ContextSettings get() {
        return createFromContext((Context) this.contextProvider.get());
    }
}
