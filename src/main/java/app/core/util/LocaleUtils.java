/*
 * Applies the language chosen in the default preferences and formats locale names. Locale strings
 * use the form "language_country", split on underscores. For the "default" setting, applyLanguage
 * leaves the context untouched. Otherwise it sets the JVM default locale and applies a copy of the
 * configuration. On API 24 and later it returns a new context, and below that it updates the
 * existing resources in place.
 */
package app.core.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import app.util.StringUtils;
import app.strings.LogStrings;

import java.util.Locale;
import java.util.StringTokenizer;

public class LocaleUtils {
   public static Context applyLanguage(Context context, Configuration configuration) {
      String language = PreferenceManager.getDefaultSharedPreferences(context).getString("language", "default");
      Locale locale;
      if("default".equals(language)) {
         locale = null;
      } else {
         locale = parseLocale(language);
      }

      if(locale != null) {
         Locale.setDefault(locale);
         Configuration config = new Configuration(configuration);
         config.setLocale(locale);
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = context.createConfigurationContext(config);
         } else {
            Resources res = context.getResources();
            res.updateConfiguration(config, res.getDisplayMetrics());
         }
      }

      return context;
   }

   /**
    * The locales and names arrays are parallel, and an exact match returns the given name.
    * Otherwise the name is built in the locale's own language: "de_AT" gives "Deutsch
    * (Österreich)" and "fr" gives "Français".
    */
   public static String localizedName(String locale, String[] locales, String[] names) {
      for(int i = 0; i < locales.length; ++i) {
         if(locales[i].equals(locale)) {
            return names[i];
         }
      }

      Locale l = parseLocale(locale);
      // parseLocale returns null only when the string has no text between underscores, such as ""
      // or "__".
      if(l == null) {
         throw new IllegalArgumentException(LogStrings.concat("Unknown locale ", locale));
      } else {
         StringBuilder sb = new StringBuilder();
         appendCapitalized(sb, l.getDisplayLanguage(l));
         String country = l.getDisplayCountry(l);
         if(!StringUtils.isEmpty(country)) {
            sb.append(" (");
            appendCapitalized(sb, country);
            sb.append(')');
         }

         return sb.toString();
      }
   }

   public static void appendCapitalized(StringBuilder sb, String s) {
      // An empty string appends nothing.
      if(s.length() != 0) {
         sb.append(Character.toUpperCase(s.charAt(0)));
         sb.append(s.substring(1));
      }
   }

   /**
    * Tokens after the second are ignored, so "en_US_POSIX" yields language en with country US.
    */
   public static Locale parseLocale(String localeStr) {
      StringTokenizer tok = new StringTokenizer(localeStr, "_");
      if(tok.hasMoreTokens()) {
         String language = tok.nextToken();
         if(tok.hasMoreTokens()) {
            String country = tok.nextToken();
            return new Locale(language, country);
         } else {
            return new Locale(language);
         }
      } else {
         return null;
      }
   }
}
