/*
 * Abstract base that keeps one fixed Context for its subclasses.
 */
package app.core.settings;

import android.content.Context;

public abstract class ContextHolder {
   public final Context context;

   public ContextHolder(Context context) {
      this.context = context;
   }
}
