package app.view;

import android.view.View;

public final class ViewCreatingInterceptor implements a3.d_2 {

   @Override
   public a3.c_2 intercept(a3.d_2.a_2 chain) {
      a3.b_2 request = chain.b();
      View view = request.e.onCreateView(request.d, request.a, request.b, request.c);
      // Without a view, the requested name is kept instead of a concrete class name.
      return new a3.c_2(view, view != null ? view.getClass().getName() : request.a, request.b, request.c);
   }
}
