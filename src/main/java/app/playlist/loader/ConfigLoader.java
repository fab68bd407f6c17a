package app.playlist.loader;

import android.content.Context;
import android.content.res.Resources;

import androidx.loader.content.AsyncTaskLoader;

import app.core.StringIds;
import app.iptv.config.ConfigException;
import app.iptv.config.IptvConfig;
import app.iptv.config.IptvConfigParser;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.IptvApplication;

import ua.net.ku.deltatv.DeltaTvApplication;

/**
 * Parses the configuration text in source. Returns a LoadResult whose second holds localized
 * messages.
 */
public class ConfigLoader extends AsyncTaskLoader {

    public String source;

    public int mode;

    public ConfigLoader(Context context, String source, int mode) {
        super(context);
        this.source = source;
        this.mode = mode;
    }

    @Override
    public Object loadInBackground() {
        IptvConfigParser parser = new IptvConfigParser();
        IptvConfig config = new IptvConfig();
        List<String> errors = new ArrayList<>(1);
        // Used for any failure that is not a ConfigException.
        String errorKey = "OTHER_XML_FORMAT_EXCEPTION";
        try {
            config = parser.parse(source);

            // Applying an imported configuration is not supported by this application
            if ((DeltaTvApplication) (IptvApplication) getContext() != null) {
                throw new UnsupportedOperationException();
            }
            throw new NullPointerException();
        } catch (ConfigException e) {
            // A ConfigException carries its own key, which getErrorMessage maps to a string.
            errorKey = e.message;
        } catch (Exception e) {
            // reported with the generic format error key
        }
        // Keys outside the switch map to null, so this entry can be null.
        errors.add(getErrorMessage(errorKey));

        return errors.isEmpty() ?
                new LoadResult<>(false, getErrorMessage(config)) :
                new LoadResult<>(false, errors);
    }

    /**
     * Replaces each warning key in config.warnings with its message in place. Returns null when
     * the config has no warning list.
     */
    private List<String> getErrorMessage(IptvConfig config) {
        List<String> warnings = config.warnings;
        if (warnings != null) {
            for (int i = 0; i < warnings.size(); i++) {
                warnings.set(i, getErrorMessage(warnings.get(i)));
            }
        }

        return warnings;
    }

    public final String getErrorMessage(String key) {
        Resources res = getContext().getResources();
        // Both root-tag and format errors and unknown versions ask for a re-export. Only a newer
        // config version asks for an app update.
        switch (key) {
            case "ERROR_WRONG_ROOT_TAG":
            case "OTHER_XML_FORMAT_EXCEPTION":
                return res.getString(StringIds.import_message_reexport_configuration);
            case "ERROR_UNKNOWN_VERSION":
                return res.getString(StringIds.import_message_reexport_configuration);
            case "ERROR_NEWER_CONFIG_VERSION":
                return res.getString(StringIds.import_message_update_app);

            default: return null;
        }
    }
}
