package e.a.a.a.a.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.core.StringIds;
import app.core.factory.Utils;
import app.playback.model.PlayCommands;
import app.core.util.AppPrefs;

import ru.bellevio.android.iptv.common.IptvApplication;

import ua.net.ku.deltatv.DeltaTvApplication;

/**
 * Asks the user to set up the proxy; also holds the helper that routes stream URLs through it.
 */
public class ProxyDialogFragment extends DialogFragment {

    /**
     * Returns the URI to play: null for a null URL or when the setup dialog is shown instead, and
     * the parsed URI unchanged when it has no scheme.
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
            String ip = appPrefs.getProxyIpAddress();
            int port = appPrefs.getProxyPort();
            if (ip == null || port == -1 && fm != null) {
                Utils.showDialog(fm, new ProxyDialogFragment());
                return null;
            } else {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("http");
                builder.encodedAuthority(ip + ":" + port);
                if (appPrefs.prefs.getInt("proxy_type", 1) == 0) {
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
                            // Proxy setup is not supported here
                            throw new UnsupportedOperationException();
                        })
                .setNegativeButton(StringIds.button_cancel,
                        (dialogInterface, i) -> {
                        }).create();
    }
}
