/*
 * Fallback view creator that builds a view from its class name by reflection. It loads the class,
 * prefers a public constructor taking a context and attribute set, and falls back to a
 * context-only one. Reflection failures are printed and yield null; any other exception is
 * rethrown unchanged.
 */
package app.view;

import io.github.inflationx.viewpump.FallbackViewCreator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public final class ReflectiveViewFactory implements FallbackViewCreator {

   public static final Class<?>[] CONTEXT_SIGNATURE = {Context.class};
   public static final Class<?>[] CONTEXT_ATTRS_SIGNATURE = {Context.class, AttributeSet.class};

   @Override
   public View onCreateView(View view, String name, Context context, AttributeSet attributeSet) {
      try {
         Class<? extends View> clazz = Class.forName(name).asSubclass(View.class);
         Constructor<? extends View> constructor;
         Object[] cwObj;
         try {
            // getConstructor finds only public constructors; the signature array is copied so the
            // shared static array is not passed out.
            constructor = clazz.getConstructor(Arrays.copyOf(CONTEXT_ATTRS_SIGNATURE, CONTEXT_ATTRS_SIGNATURE.length));
            cwObj = new Object[]{context, attributeSet};
         } catch (NoSuchMethodException e) {
            constructor = clazz.getConstructor(Arrays.copyOf(CONTEXT_SIGNATURE, CONTEXT_SIGNATURE.length));
            // A context-only constructor gets no attributes, so the XML attributes are not applied
            // to such views.
            cwObj = new Context[]{context};
         }

         constructor.setAccessible(true);
         return constructor.newInstance(Arrays.copyOf(cwObj, cwObj.length));
      } catch (Exception e) {
         if (e instanceof ClassNotFoundException) {
            e.printStackTrace();
         } else if (e instanceof NoSuchMethodException) {
            e.printStackTrace();
         } else if (e instanceof IllegalAccessException) {
            e.printStackTrace();
         } else if (e instanceof InstantiationException) {
            e.printStackTrace();
         } else {
            if (!(e instanceof InvocationTargetException)) {
               // Unchecked exceptions, such as the ClassCastException asSubclass throws for a
               // non-view class, end up here and are rethrown without wrapping.
               throw sneakyThrow(e);
            }
            e.printStackTrace();
         }
         return null;
      }
   }

   // Rethrows the exception without declaring it in the method signature.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
