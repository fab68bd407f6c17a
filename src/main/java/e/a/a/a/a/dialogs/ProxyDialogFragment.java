package e.a.a.a.a.dialogs;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.core.LayoutIds;
import app.core.ResourceIds;
import app.core.StringIds;
import app.core.factory.Utils;
import app.playback.model.PlayCommands;
import app.core.util.AppPrefs;

import ru.bellevio.android.iptv.common.IptvApplication;

import ua.net.ku.deltatv.DeltaTvApplication;

/**
 * Asks the user to set up the proxy, then its host and port; also holds the helper that routes
 * stream URLs through it.
 */
public class ProxyDialogFragment extends DialogFragment {

    /**
     * Returns the URI to play: null for a null URL or when the proxy isn't set up (the setup
     * dialog is then shown when fm is given), and the parsed URI unchanged when it has no scheme.
     */
    @Nullable
    public static final Uri resolveProxyUri(Context context, FragmentManager fm,
                                      String url) {
        if (url == null) {
            return null;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return uri;
        }

        // Add default port value
        if ("udp".equalsIgnoreCase(scheme) && uri.getPort() == -1) {
            String authority = uri.getEncodedAuthority();
            int defaultPort = 1234;
            uri = uri.buildUpon()
                    .encodedAuthority(authority + ":" + defaultPort).build();
        }

        AppPrefs appPrefs = AppPrefs.getInstance(context);
        if (appPrefs.isProxyEnabled() && PlayCommands.isUdpOrRtp(scheme)) {
            // The active proxy is the udp_proxies row named by proxy_id.
            String ip = null;
            int port = -1;
            int type = 1;
            Cursor cursor = context.getContentResolver().query(Utils.providerUris.udpProxiesUri(),
                    new String[]{"host", "port", "type"}, "_id=?", new String[]{String.valueOf(Utils.getProxyId(context))}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ip = cursor.getString(0);
                    port = cursor.getInt(1);
                    type = cursor.getInt(2);
                }
                cursor.close();
            }
            if (ip == null || port == -1) {
                // Without a fragment manager nobody is asked, and nothing is played either.
                if (fm != null) {
                    Utils.showDialog(fm, new ProxyDialogFragment());
                }
                return null;
            } else {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("http");
                builder.encodedAuthority(ip + ":" + port);
                if (type == 0) {
                    builder.appendPath("udp");
                } else {
                    builder.appendPath(scheme);
                }
                // Uses the port of the possibly rewritten URI, so a udp address that had none gets
                // 1234 here.
                builder.appendEncodedPath(uri.getHost() + ":" + uri.getPort());
                uri = builder.build();
            }
        }
        return uri;
    }

    /**
     * Asks the proxy's host and port, and makes them the active proxy (type 1). An empty host or
     * a port that isn't a number stores nothing.
     */
    private static void showSetup(Context activity, final Context app) {
        final View view = LayoutInflater.from(activity).inflate(LayoutIds.dialog_proxy_setup, null);
        new AlertDialog.Builder(activity)
                .setTitle(StringIds.dialog_proxy_title)
                .setView(view)
                .setPositiveButton(StringIds.button_ok,
                        (dialogInterface, i) -> {
                            String host = ((EditText) view.findViewById(ResourceIds.proxy_host)).getText().toString().trim();
                            ContentValues values = new ContentValues();
                            try {
                                values.put("port", Integer.parseInt(((EditText) view.findViewById(ResourceIds.proxy_port))
                                        .getText().toString().trim()));
                            } catch (NumberFormatException e) {
                                return;
                            }
                            if (host.isEmpty()) {
                                return;
                            }
                            values.put("host", host);
                            values.put("type", 1);
                            Uri row = app.getContentResolver().insert(Utils.providerUris.udpProxiesUri(), values);
                            AppPrefs.getInstance(app).prefs.edit().putLong("proxy_id", ContentUris.parseId(row)).apply();
                        })
                .setNegativeButton(StringIds.button_cancel, null)
                .show();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.dialog_proxy_title)
                .setMessage(StringIds.dialog_proxy_message)
                .setPositiveButton(StringIds.dialog_proxy_button_setup,
                        (dialogInterface, i) -> {
                            DeltaTvApplication app = (DeltaTvApplication) IptvApplication
                                    .getApp(getActivity());
                            showSetup(getActivity(), app);
                        })
                .setNegativeButton(StringIds.button_cancel,
                        (dialogInterface, i) -> {
                        }).create();
    }
}
