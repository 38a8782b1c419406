/*
 * Chain of responsibility for view inflation: each chain object holds the interceptor list, its
 * position in it and the current request. Calling proceed hands a fresh chain at the next index to
 * the interceptor at the current one, so each interceptor can replace the request before passing
 * it on.
 */
package app.view;

import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;
import java.util.List;

public final class InterceptorChain implements Interceptor.Chain {

   public final List<Interceptor> interceptors;
   public final int index;
   public final InflateRequest request;

   @SuppressWarnings("unchecked")
   public InterceptorChain(List<? extends Interceptor> interceptors, int index, InflateRequest request) {
      this.interceptors = (List<Interceptor>) interceptors;
      this.index = index;
      this.request = request;
   }

   @Override
   public InflateResult proceed(InflateRequest request) {
      // Reaching past the end means the last interceptor called proceed instead of producing a
      // result.
      if (index >= interceptors.size()) {
         throw new AssertionError("no interceptors added to the chain");
      }
      InterceptorChain interceptorChain = new InterceptorChain(interceptors, index + 1, request);
      return interceptors.get(index).intercept(interceptorChain);
   }

   @Override
   public InflateRequest request() {
      return this.request;
   }
}
