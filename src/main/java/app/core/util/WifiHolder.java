/*
 * Holds the WifiManager system service, fetched once from the given context when constructed.
 */
package app.core.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiHolder {

    public final WifiManager wifiManager;

    public WifiHolder(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
}
