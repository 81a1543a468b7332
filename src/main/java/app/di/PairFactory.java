/*
 * Builds an Intersection from two Callbacks values: get() takes one value from each provider,
 * casts both to Callbacks and passes them to createWith.
 */
package app.di;

public final class PairFactory implements l7.b_2 {
    private final y7.a_2 schedulerProvider;
    private final y7.a_2 x4SchedulerPoolProvider;

    /**
     * Order matters: the first provider's value becomes the first Intersection argument and the
     * second provider's value the second.
     */
    public PairFactory(y7.a_2 provider, y7.a_2 provider2) {
        this.schedulerProvider = provider;
        this.x4SchedulerPoolProvider = provider2;
    }

    public static PairFactory create(y7.a_2 provider, y7.a_2 provider2) {
        return new PairFactory(provider, provider2);
    }

    public static Intersection createWith(Callbacks callbacks, Callbacks callbacks2) {
        return new Intersection(callbacks, callbacks2);
    }

    public Intersection get() {
        return createWith((Callbacks) this.schedulerProvider.get(), (Callbacks) this.x4SchedulerPoolProvider.get());
    }
}
