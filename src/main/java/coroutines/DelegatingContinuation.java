package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

/**
 * Resumes through the delegate, but reports its own context instead of the delegate's.
 */
final class DelegatingContinuation implements d8.e_2, CoroutineStackFrame {
   private final d8.e_2 delegate;
   private final CoroutineContext context;

   public DelegatingContinuation(d8.e_2 delegate, CoroutineContext context) {
      this.delegate = delegate;
      this.context = context;
   }

   @Override
   public CoroutineStackFrame getCallerFrame() {
      d8.e_2 delegate = this.delegate;
      // Returns null when the delegate does not also implement CoroutineStackFrame.
      return delegate instanceof CoroutineStackFrame ? (CoroutineStackFrame) delegate : null;
   }

   // CoroutineStackFrame asks for this too; like the library, this frame has no element of its own.
   @Override
   public StackTraceElement getStackTraceElement() {
      return null;
   }

   @Override
   public void e(Object result) {
      this.delegate.e(result);
   }

   @Override
   public CoroutineContext getContext() {
      return this.context;
   }
}
