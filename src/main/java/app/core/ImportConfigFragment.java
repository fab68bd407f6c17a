/*
 * Lets the user pick a configuration file, imports it through a loader and reports the outcome in
 * a snackbar. The select button opens SelectFileActivity at a starting directory. onActivityResult
 * records the chosen path, enables the import button and stores the file's directory in
 * preferences. The import button packs the path and a merge mode from the radio group into a
 * bundle and starts or restarts a ConfigLoader, whose result reaches onLoadFinished. Error texts
 * from a failed import are kept in details, which ImportDetailsListener reads and shows. Only the
 * path survives recreation, through the saved instance state.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.List;

import app.util.StringUtils;
import app.playlist.loader.ConfigLoader;
import app.playlist.loader.LoadResult;
import app.core.util.AppPrefs;
import ru.bellevio.android.iptv.common.SelectFileActivity;

public class ImportConfigFragment extends Fragment implements LoaderManager.LoaderCallbacks<LoadResult<Boolean, List<String>>> {

    /**
     * Matches the result from SelectFileActivity in onActivityResult.
     */
    private static final int CONFIG_SELECT_REQUEST_CODE = 1;
    /**
     * One loader id serves every import, so a second import restarts the same loader rather than
     * adding another.
     */
    private static final int CONFIG_IMPORT_LOADER_ID = 0;

    private static final String PATH_KEY = "PATH_KEY";
    private static final String IMPORT_MODE_KEY = "IMPORT_MODE_KEY";

    /**
     * Chosen file path. It is empty or null until a file is picked or restored, and the import
     * button ignores clicks while it is.
     */
    public String path;
    /**
     * Newline-joined error texts from the latest failed import, read when the Details action is
     * tapped.
     */
    public String details;
    public View rootView;
    public Button importButton;
    public RadioGroup sortGroup;
    public TextView pathText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_import_config, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnSelectFile = view.findViewById(ViewIds.import_select_file_button);
        // The chooser opens at the configured directory only while that directory is both readable
        // and writable; otherwise it opens at the root of external storage.
        btnSelectFile.setOnClickListener(v -> {
            Context context = getContext();
            String configPath = AppPrefs.getInstance(context).getConfigurationPath();
            File dir = new File(configPath);
            if (!dir.canWrite() || !dir.canRead()) {
                configPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            Intent selectFile = new Intent(context, SelectFileActivity.class);
            selectFile.putExtra("FILEPATH_SELECT", configPath);
            startActivityForResult(selectFile, CONFIG_SELECT_REQUEST_CODE);
        });

        importButton = view.findViewById(ViewIds.import_button);
        // The listener reads sortGroup when clicked, so it works even though sortGroup is assigned
        // after this line.
        importButton.setOnClickListener(v -> {
            if (!StringUtils.isEmpty(path)) {
                Bundle bundle = new Bundle();
                bundle.putString(PATH_KEY, path);

                // The mode defaults to 0, the same as merge, when no radio button is checked. For
                // example, rb_place_last gives 2.
                int mode = 0;

                int checkedId = sortGroup.getCheckedRadioButtonId();
                if (checkedId == ViewIds.rb_merge) {
                    mode = 0;
                } else if (checkedId == ViewIds.rb_place_first) {
                    mode = 1;
                } else if (checkedId == ViewIds.rb_place_last) {
                    mode = 2;
                }

                bundle.putInt(IMPORT_MODE_KEY, mode);

                LoaderManager lm = getActivity().getSupportLoaderManager();
                // Reusing an existing loader needs restartLoader so the new bundle is passed.
                // onContentChanged on the returned loader then triggers the load.
                Loader<LoadResult<Boolean, List<String>>> loader = lm.getLoader(CONFIG_IMPORT_LOADER_ID);
                (loader == null ? lm.initLoader(CONFIG_IMPORT_LOADER_ID, bundle, this) : lm.restartLoader(CONFIG_IMPORT_LOADER_ID, bundle, this)).onContentChanged();
            }
        });
        rootView = view;
        sortGroup = view.findViewById(ViewIds.rg_import_sort);
        pathText = view.findViewById(ViewIds.import_file_text);

        // path is assigned inside the condition, so a restored non-empty path both enables the
        // button and is shown in the text view.
        if (savedInstanceState == null || StringUtils.isEmpty(path = savedInstanceState.getString(PATH_KEY))) {
            importButton.setEnabled(false);
        } else {
            importButton.setEnabled(true);
            pathText.setText(path);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is saved. The chosen mode lives in the radio group and the details text is
        // not kept.
        outState.putString(PATH_KEY, path);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled selections and other request codes leave the path and the button as they were.
        if (requestCode == CONFIG_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            final Uri u = intent.getData();
            path = u.getPath();

            pathText.setText(path);
            importButton.setEnabled(true);

            AppPrefs appPrefs = AppPrefs.getInstance(getContext());
            // The directory is the path with its last segment cut off. For example,
            // "/sdcard/cfg/a.json" with last segment "a.json" gives "/sdcard/cfg/", keeping the
            // trailing slash.
            String dir = path.substring(0, path.lastIndexOf(u.getLastPathSegment()));
            // The directory is written under the key configuration_path with apply, so the write
            // finishes asynchronously.
            appPrefs.prefs.edit().putString("configuration_path", dir).apply();
        }

    }

    @NonNull
    @Override
    public Loader<LoadResult<Boolean, List<String>>> onCreateLoader(int id, Bundle args) {
        String path = null;
        int mode = 0;
        // Without args, the loader receives a null path and mode 0.
        if (args != null) {
            path = args.getString(PATH_KEY);
            mode = args.getInt(IMPORT_MODE_KEY);
        }
        return new ConfigLoader(getContext(), path, mode);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<LoadResult<Boolean, List<String>>> loader, LoadResult<Boolean, List<String>> data) {
        android.content.Context context = getContext();
        // Unboxes the success flag, so the loader must deliver a non-null first value.
        boolean result = data.first;
        List<String> errors = data.second;

        Snackbar snackbar = null;
        // The outcome is chosen in order: success, then error list, then a message that there was
        // nothing to import when the import failed with no errors.
        if (result) {
            snackbar =
                    Snackbar.make(rootView, context.getResources().getString(StringIds.import_success_message), Snackbar.LENGTH_LONG);
        } else if (!errors.isEmpty()) {
            if (!errors.isEmpty()) {
                snackbar = Snackbar.make(
                        rootView,
                        context.getResources().getString(StringIds.import_error_message),
                        Snackbar.LENGTH_LONG);
                // Each error ends with a newline, so two errors "a" and "b" give "a\nb\n".
                StringBuilder sb = new StringBuilder();
                for (String err : errors) {
                    sb.append(err + "\n");
                }
                details = sb.toString();
                // The Details action reads details only when tapped, so it always shows the latest
                // failure's text.
                snackbar.setAction(context.getResources().getString(StringIds.import_details),
                        new ImportDetailsListener(this));
            }
        } else {
            snackbar =
                    Snackbar.make(rootView, context.getResources().getString(StringIds.no_data_to_import), Snackbar.LENGTH_LONG);
        }
        snackbar.show();

    }

    /**
     * Nothing is held from the loader's data, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<LoadResult<Boolean, List<String>>> loader) {

    }
}
