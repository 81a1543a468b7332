package coroutines;

/**
 * Resumes through the delegate, but reports its own context instead of the delegate's.
 */
final class DelegatingContinuation implements d8.e_2, f8.e_2 {
   private final d8.e_2 delegate;
   private final d8.i_2 context;

   public DelegatingContinuation(d8.e_2 delegate, d8.i_2 context) {
      this.delegate = delegate;
      this.context = context;
   }

   @Override
   public f8.e_2 c() {
      d8.e_2 delegate = this.delegate;
      // Returns null when the delegate does not also implement f8.e_2.
      return delegate instanceof f8.e_2 ? (f8.e_2) delegate : null;
   }

   @Override
   public void e(Object result) {
      this.delegate.e(result);
   }

   @Override
   public d8.i_2 getContext() {
      return this.context;
   }
}
