/*
 * Terminal interceptor that builds the view with the request's fallback creator and returns it;
 * the result names the created view's class, or the requested name when creation yielded null.
 */
package app.view;

import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;
import android.view.View;

public final class ViewCreatingInterceptor implements Interceptor {

   @Override
   public InflateResult intercept(Interceptor.Chain chain) {
      InflateRequest request = chain.request();
      View view = request.fallbackViewCreator().onCreateView(request.parent(), request.name(), request.context(), request.attrs());
      return new InflateResult(view, view != null ? view.getClass().getName() : request.name(), request.context(), request.attrs());
   }
}
