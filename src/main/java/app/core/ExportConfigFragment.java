/*
 * Lets the user choose a folder and export playlists, EPG sources, UDP proxies and channel
 * preferences into one XML file. onCreate builds the permission helper. onViewCreated fills the
 * description and folder views, wires the folder picker and the export button, then checks storage
 * permission. The picker reports back through onActivityResult with request code 2, which stores
 * the new folder. The export button starts ExportConfigTask, which queries the content provider
 * off the main thread, builds the document with ConfigWriter, writes it to disk, and reports
 * success or failure with a snackbar on rootView.
 */
package app.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import app.player.config.ConfigWriter;
import app.core.factory.Utils;
import app.core.util.AppPrefs;
import app.core.util.StoragePermissionRequest;
import app.core.util.TintUtils;
import ru.bellevio.android.iptv.common.SelectDirectoryActivity;

public class ExportConfigFragment extends Fragment
{

    /**
     * Supplies the Files request kind and a snackbar anchored on rootView to the shared
     * permission-request logic.
     */
    public class StoragePermissionHelper extends StoragePermissionRequest
    {
        public StoragePermissionHelper()
        {
            super(ExportConfigFragment.this, PermissionRequestKind.Files);
        }

        @Override
        public Snackbar createSnackbar()
        {
            return Snackbar.make(rootView, StringIds.storage_permission_required_to_access_files, Snackbar.LENGTH_INDEFINITE);
        }
    }

    /**
     * Takes the target file path as its only parameter and returns whether the XML file was
     * written; doInBackground runs off the main thread.
     */
    public class ExportConfigTask extends AsyncTask<String, Void, Boolean>
    {
        public ContentResolver resolver;
        public long activeProxyId;
        public Context appContext;

        public ExportConfigTask()
        {
            // The proxy id, the resolver and the app context are captured once, when the task is
            // built, so the export still runs after the user leaves the screen.
            Context context = getContext().getApplicationContext();
            activeProxyId = Utils.getProxyId(context);
            resolver = context.getContentResolver();
            appContext = context;
        }

        @Override
        public void onPostExecute(Boolean result)
        {
            showResultSnackbar(ExportConfigFragment.this, result);
        }

        @Override
        public Boolean doInBackground(String... params)
        {
            // Only the first parameter is read, and the export button passes exactly one path.
            String filePath = params[0];
            ConfigWriter configWriter;

            try
            {
                configWriter = new ConfigWriter();
            } catch (ParserConfigurationException e)
            {
                // Without a document builder there is nothing to write, so the task reports
                // failure before querying anything.
                return false;
            }

            // All four sections follow the same pattern: a null cursor leaves the section out, an
            // empty cursor writes an empty section element, and each row becomes one child
            // element.
            Cursor cursor = resolver.query(Utils.providerUris.playlistsUri(), null, null, null, null);
            Element sectionElement;
            if (cursor != null)
            {
                int columnName = cursor.getColumnIndex("name");
                int columnPlaylistUrl = cursor.getColumnIndex("playlist_url");
                int columnPlaylistAccessTime = cursor.getColumnIndex("playlist_access_time");

                int columnCatchupType = cursor.getColumnIndex("catchup_type");
                int columnCatchupTemplate = cursor.getColumnIndex("catchup_template");
                int columnCatchupDays = cursor.getColumnIndex("catchup_days");

                sectionElement = configWriter.document.createElement("Playlists");
                configWriter.root.appendChild(sectionElement);

                while (cursor.moveToNext())
                {
                    Element element = configWriter.document.createElement("Playlist");
                    sectionElement.appendChild(element);

                    configWriter.appendElement(element, "Name", cursor.getString(columnName));
                    configWriter.appendElement(element, "Url", cursor.getString(columnPlaylistUrl));
                    configWriter.appendElement(element, "AccessTime", cursor.getLong(columnPlaylistAccessTime));

                    // A null catchup type writes CatchupType 0 with no template or days; otherwise
                    // all three values are written together.
                    if (!cursor.isNull(columnCatchupType))
                    {
                        configWriter.appendElement(element, "CatchupType", cursor.getInt(columnCatchupType));
                        configWriter.appendElement(element, "CatchupTemplate", cursor.getString(columnCatchupTemplate));
                        configWriter.appendElement(element, "CatchupDays", cursor.getLong(columnCatchupDays));
                    } else
                    {
                        configWriter.appendElement(element, "CatchupType", 0);
                    }
                }

                cursor.close();
            }

            cursor = resolver.query(Utils.providerUris.tvgSourcesUri(), null, null, null, null);
            if (cursor != null)
            {
                int columnUrl = cursor.getColumnIndex("url");
                int columnEnabled = cursor.getColumnIndex("enabled");
                int columnType = cursor.getColumnIndex("type");

                sectionElement = configWriter.document.createElement("EpgSources");
                configWriter.root.appendChild(sectionElement);

                while (cursor.moveToNext())
                {
                    // Only rows whose type column equals 2 are exported; any other row produces no
                    // element.
                    if (cursor.getInt(columnType) == 2)
                    {

                        Element element = configWriter.document.createElement("EpgSource");
                        sectionElement.appendChild(element);

                        // The active attribute appears only when enabled equals 1; a disabled
                        // source gets no attribute at all, not active=false.
                        if (cursor.getInt(columnEnabled) == 1)
                        {
                            element.setAttribute("active", String.valueOf(true));
                        }

                        configWriter.appendElement(element, "Url", cursor.getString(columnUrl));
                    }
                }

                cursor.close();
            }

            cursor = resolver.query(Utils.providerUris.udpProxiesUri(), null, null, null, null);
            if (cursor != null)
            {
                // The section is marked active only when a proxy id is stored (non-zero) and the
                // proxy preference is on. For example, stored id 5 with the preference off gives
                // no section attribute, yet row 5 still gets its own active attribute below.
                boolean active = (activeProxyId != 0) && AppPrefs.getInstance(appContext).isProxyEnabled();
                int columnId = cursor.getColumnIndex("_id");
                int columnName = cursor.getColumnIndex("name");
                int columnHost = cursor.getColumnIndex("host");
                int columnPort = cursor.getColumnIndex("port");
                int columnType = cursor.getColumnIndex("type");

                sectionElement = configWriter.document.createElement("UdpProxies");
                configWriter.root.appendChild(sectionElement);
                if (active)
                {
                    sectionElement.setAttribute("active", String.valueOf(true));
                }

                while (cursor.moveToNext())
                {

                    Element element = configWriter.document.createElement("UdpProxy");
                    sectionElement.appendChild(element);

                    if (activeProxyId == cursor.getLong(columnId))
                    {
                        element.setAttribute("active", String.valueOf(true));
                    }

                    configWriter.appendElement(element, "Name", cursor.getString(columnName));
                    configWriter.appendElement(element, "Host", cursor.getString(columnHost));
                    configWriter.appendElement(element, "Port", cursor.getInt(columnPort));
                    configWriter.appendElement(element, "Type", cursor.getInt(columnType));
                }

                cursor.close();
            }

            cursor = resolver.query(Utils.providerUris.baseUri.buildUpon()
                    .appendPath("channel_preferences_import_export").build(), null, null, null, null);
            if (cursor != null)
            {
                int columnChannelName = cursor.getColumnIndex("channel_name");
                int columnChannelUrl = cursor.getColumnIndex("channel_url");
                int columnFavorite = cursor.getColumnIndex("favorite");
                int columnSortId = cursor.getColumnIndex("sort_id");

                sectionElement = configWriter.document.createElement("Preferences");
                configWriter.root.appendChild(sectionElement);

                while (cursor.moveToNext())
                {

                    Element element = configWriter.document.createElement("Preference");
                    sectionElement.appendChild(element);

                    // A channel is identified by name when a name is present, otherwise by URL; a
                    // row with neither keeps only its favorite and sort id.
                    if (columnChannelName != -1 && !cursor.isNull(columnChannelName))
                    {
                        configWriter.appendElement(element, "ChannelName", cursor.getString(columnChannelName));
                    } else if (columnChannelUrl != -1 && !cursor.isNull(columnChannelUrl))
                    {
                        configWriter.appendElement(element, "ChannelUrl", cursor.getString(columnChannelUrl));
                    }

                    // Favorite and SortId are each written only when not null, so an element can
                    // end up holding only a channel key.
                    if (!cursor.isNull(columnFavorite))
                        configWriter.appendElement(element, "Favorite", cursor.getInt(columnFavorite));

                    if (columnSortId != -1 && !cursor.isNull(columnSortId))
                        configWriter.appendElement(element, "SortId", cursor.getInt(columnSortId));
                }

                cursor.close();
            }

            // Declared outside the try block so that finally can close the stream whether writing
            // succeeds or throws.
            FileOutputStream outputStream = null;
            try
            {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                DOMSource src = new DOMSource(configWriter.document);
                // FileOutputStream replaces any existing file at this path.
                outputStream = new FileOutputStream(filePath);
                StreamResult result = new StreamResult(outputStream);
                transformer.transform(src, result);
                // Returning here still runs the finally block, so the stream is closed before true
                // reaches onPostExecute.
                return true;
            } catch (TransformerException | IOException ignored)
            {

            } finally
            {
                // Stays null when the FileOutputStream constructor threw, for example for a
                // missing folder, so there is nothing to close.
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    } catch (IOException ignored)
                    {
                    }
                }
            }

            // Reached only after a transform or I/O exception, which makes onPostExecute show the
            // error message.
            return false;
        }
    }

    /**
     * Shows its message on rootView, which onViewCreated sets; a fragment that has left its
     * screen shows nothing.
     */
    public static void showResultSnackbar(ExportConfigFragment fragment, boolean result)
    {
        if (!fragment.isAdded())
        {
            return;
        }
        Context context = fragment.getContext();
        String message = result ?
                context.getResources().getString(StringIds.export_success_message) :
                context.getResources().getString(StringIds.export_error_message);
        Snackbar.make(fragment.rootView, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Timestamp pattern for the export file name, giving a distinct name for each second; it is
     * used only in onViewCreated on the main thread.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    public String exportPath;
    public String fileName;
    public TextView pathText;
    public StoragePermissionHelper permissionHelper;
    public View rootView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 2 matches the folder picker started by the folder icon; every other result
        // is handed to the permission helper.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK)
        {
            // Only the path part of the returned URI is kept, and it is used directly as a
            // file-system folder.
            String result = data.getData().getPath();
            // Picking the same folder again skips both the view update and the preference write.
            if (!exportPath.equals(result))
            {
                exportPath = result;
                pathText.setText(exportPath);
                AppPrefs prefs = AppPrefs.getInstance(getContext());
                // apply writes the preference asynchronously, so the main thread is not blocked.
                prefs.prefs.edit().putString("configuration_path", exportPath).apply();
            }
        } else
        {
            permissionHelper.onActivityResult(requestCode);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();
        rootView = view;
        TextView description = view.findViewById(ResourceIds.export_description);
        // The name is fixed when the view is created, so repeated exports from the same screen
        // overwrite one file.
        fileName = String.format("iptv_config_%s.xml", dateFormat.format(new Date()));
        String descriptionText = String.format(context.getString(StringIds.export_fragment_description), fileName);

        Spanned descriptionSpanned = new SpannableStringBuilder(descriptionText);

        // Finds the file name that String.format inserted, so that only that span is made bold.
        int index = descriptionText.indexOf(fileName);
        ((SpannableStringBuilder) descriptionSpanned).setSpan(
                new StyleSpan(Typeface.BOLD),
                index,
                index + fileName.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
        );

        description.setText(descriptionSpanned);

        exportPath = AppPrefs.getInstance(context).getConfigurationPath();

        pathText = view.findViewById(ResourceIds.export_folder_text);
        pathText.setText(exportPath);

        ImageView changeExportFolder = view.findViewById(ResourceIds.context_bar_image);
        changeExportFolder.setImageDrawable(TintUtils.tintDrawable(changeExportFolder.getDrawable(), context));
        changeExportFolder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String path = exportPath;
                File dir = new File(path);
                // When the saved folder is not both readable and writable, the picker starts at
                // the external storage root instead.
                if (!(dir.canWrite() && dir.canRead()))
                {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                }

                Intent intent = new Intent(getContext(), SelectDirectoryActivity.class);
                intent.putExtra("PATH_CHANGE", path);
                startActivityForResult(intent, 2);
            }
        });

        ((Button) view.findViewById(ResourceIds.export_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Joins folder and name with a slash: folder /sdcard gives /sdcard/iptv_config_
                // followed by the timestamp and .xml.
                String filePath = exportPath + "/" + fileName;
                // Each click starts a new task, whose constructor reads the context on the main
                // thread before doInBackground runs.
                new ExportConfigTask().execute(filePath);
            }
        });

        // Runs after rootView is set, because the helper's snackbar is created on rootView.
        permissionHelper.checkPermission();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built in onCreate so that it exists before onViewCreated calls checkPermission and
        // before any result callback forwards to it.
        permissionHelper = new StoragePermissionHelper();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(LayoutIds.fragment_export_config, container, false);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Permission results reach the helper before the default fragment handling runs.
        permissionHelper.onRequestPermissionsResult(requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
