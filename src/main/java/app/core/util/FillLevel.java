/*
 * Three fill states: empty, partly filled and full.
 */
package app.core.util;

public enum FillLevel {
   EMPTY,
   PARTIALLY,
   FULL;

   private FillLevel() {
   }
}
