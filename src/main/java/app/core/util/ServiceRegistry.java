/*
 * A process-wide map from a type to one service object, guarded by locking on the map itself.
 */
package app.core.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ServiceRegistry {
   public static final Map<Class, Object> services = new HashMap();

   /**
    * Registering again for the same type replaces the earlier service.
    */
   public static <T> void register(Class<T> type, T service) {
      synchronized(services) {
         services.put(type, service);
      }
   }

   /**
    * Removes only the first entry whose value is this exact object, compared by identity. A
    * service registered under two types keeps one of its entries.
    */
   public static <T> void unregister(T service) {
      synchronized(services) {
         Iterator i = services.values().iterator();

         while(i.hasNext()) {
            if(i.next() == service) {
               i.remove();
               break;
            }
         }

      }
   }
}
