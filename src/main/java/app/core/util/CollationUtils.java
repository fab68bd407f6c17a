/*
 * Produces locale-aware sort keys as strings. getCollator builds collators for the JVM default
 * locale and caches them, all under one lock, and rebuilds them whenever that default changes.
 * sortKey normalizes the text and turns its collation key into hex.
 */
package app.core.util;

import app.codec.HexCodec;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Locale;

public class CollationUtils {
   public static final Object LOCK = new Object();
   public static RuleBasedCollator accentCollator;
   public static RuleBasedCollator collator;
   public static Locale lastLocale;

   public static RuleBasedCollator getCollator() {
      synchronized(LOCK) {
         Locale l = Locale.getDefault();
         // On the first call the cached locale is null and equals returns false, so the collators
         // are created then.
         if(!l.equals(lastLocale)) {
            lastLocale = l;
            collator = (RuleBasedCollator)Collator.getInstance(l);
            // PRIMARY ignores case and accents.
            collator.setStrength(Collator.PRIMARY);
            // Canonical decomposition makes the composed and decomposed forms of the same accented
            // letter compare equal.
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            accentCollator = (RuleBasedCollator)Collator.getInstance(l);
            // SECONDARY: accents count but case does not.
            accentCollator.setStrength(Collator.SECONDARY);
         }

         return collator;
      }
   }

   public static String sortKey(String str) {
      RuleBasedCollator collator = getCollator();
      // One extra slot covers the worst case. Each run of letters and digits adds a leading space,
      // and runs are split by at least one dropped character, so the output is at most one char
      // longer than the input: "a b" gives " a b".
      char[] keyBuffer = new char[str.length() + 1];
      int pos = 0;
      boolean savedWhiteSpace = true;

      // keep letters and digits, collapse every other run into a single space
      for(int i = 0; i < str.length(); ++i) {
         char c = str.charAt(i);
         // Example: "Hello, World!" becomes " Hello World". Text with no letters or digits becomes
         // the empty string.
         if(Character.isLetterOrDigit(c)) {
            if(savedWhiteSpace) {
               savedWhiteSpace = false;
               keyBuffer[pos] = ' ';
               ++pos;
            }

            keyBuffer[pos] = c;
            ++pos;
         } else {
            savedWhiteSpace = true;
         }
      }

      CollationKey keyObj = collator.getCollationKey(new String(keyBuffer, 0, pos));
      return HexCodec.encodeHex(keyObj.toByteArray(), true);
   }
}
