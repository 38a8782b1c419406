package app.view;

import java.util.List;

public final class InterceptorChain implements a3.d_2.a_2 {

   public final List<a3.d_2> interceptors;
   public final int index;
   public final a3.b_2 request;

   @SuppressWarnings("unchecked")
   public InterceptorChain(List<? extends a3.d_2> interceptors, int index, a3.b_2 request) {
      this.interceptors = (List<a3.d_2>) interceptors;
      this.index = index;
      this.request = request;
   }

   @Override
   public a3.c_2 a(a3.b_2 request) {
      // Running past the list means the last interceptor forwarded the call instead of producing a
      // result.
      if (index >= interceptors.size()) {
         throw new AssertionError("no interceptors added to the chain");
      }
      // A fresh chain for each step keeps this one unchanged.
      InterceptorChain interceptorChain = new InterceptorChain(interceptors, index + 1, request);
      return interceptors.get(index).intercept(interceptorChain);
   }

   @Override
   public a3.b_2 b() {
      return this.request;
   }
}
