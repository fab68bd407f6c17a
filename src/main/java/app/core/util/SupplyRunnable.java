/*
 * Calls the supplier and completes the given deferred with whatever it returns, which passes the
 * value on to that deferred's consumers.
 */
package app.core.util;

import androidx.core.util.Supplier;

public class SupplyRunnable implements Runnable {
   public final Supplier supplier;
   public final Deferred result;

   public SupplyRunnable(Deferred.DeferredScheduler scheduler, Supplier supplier, Deferred result) {
      this.supplier = supplier;
      this.result = result;
   }

    @Override
    public void run() {
        Object value = this.supplier.get();
        Deferred.complete(this.result, value);
    }
}
