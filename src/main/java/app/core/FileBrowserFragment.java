/*
 * Browses one directory through a loader. onCreate takes the directory from the path argument, or
 * falls back to external storage. onActivityCreated installs the adapter and starts loader 0,
 * whose callbacks create a FileListLoader that lists, filters and sorts the directory on a worker
 * thread. A FileObserver on that directory marks the loader's content as changed, so the list
 * reloads after file events. Clicks are forwarded to the hosting activity, which must implement
 * FileSelectListener.
 */
package app.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.core.util.TintUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the content of a directory and reports the file the user picks.
 */
public class FileBrowserFragment extends ListFragment
{
    // Directories first, then case-insensitive by name.
    public static Comparator<File> FILE_COMPARATOR = new Comparator<File>()
    {
        @Override
        public int compare(File lhs, File rhs)
        {
            // For example, folder b sorts before file A; files Notes and apps compare as notes and
            // apps, so apps comes first.
            return (lhs.isDirectory() != rhs.isDirectory()) ?
                    (lhs.isDirectory() ? -1 : 1) :
                    (lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase()));
        }
    };

    public interface FileSelectListener
    {
        void onFileSelected(File file);
    }

    public FileListAdapter adapter;

    public File directory;

    public FileSelectListener listener;

    public final FileLoaderCallbacks loaderCallbacks = new FileLoaderCallbacks();

    // Hides hidden files, keeps all directories.
    public static final FileFilter FILE_FILTER = new FileFilter()
    {
        @Override
        public boolean accept(File pathname)
        {
            String name = pathname.getName();
            // A hidden directory such as .config is still listed; only non-directory names
            // starting with a dot are dropped.
            return pathname.isDirectory() || !name.startsWith(".");
        }
    };

    /**
     * Keeps the last delivered array in cachedFiles, and watches the directory with a FileObserver
     * until the loader is reset.
     */
    public static class FileListLoader extends AsyncTaskLoader<File[]>
    {
        public FileObserver observer;

        public final File directory;

        public File[] cachedFiles;

        public FileListLoader(Context context, File directory)
        {
            super(context);
            this.directory = directory;
        }

        /**
         * Called from a worker thread to perform the actual load and to return the result of the load
         * operation.
         *
         * @return The result of the load operation.
         */
        @WorkerThread
        @Nullable
        @Override
        public File[] loadInBackground()
        {
            File[] result = null;
            // A missing path, or one that is not a directory, yields null, which onLoadFinished
            // shows as an empty list.
            if (directory != null && directory.exists() && directory.isDirectory())
            {
                result = directory.listFiles(FILE_FILTER);
                if (result != null)
                {
                    Arrays.sort(result, FILE_COMPARATOR);
                } else
                {
                    // listFiles returns null on an I/O error, so an empty array still lets the
                    // parent entry be added.
                    result = new File[0];
                }
                File parentFile = directory.getParentFile();
                if (parentFile != null)
                {
                    // The parent is prepended after sorting so it stays first; at the file-system
                    // root, getParentFile is null and no parent entry is added. For example, three
                    // children give a four-slot array with the parent at index 0.
                    File[] withParent = new File[result.length + 1];
                    withParent[0] = parentFile;
                    System.arraycopy(result, 0, withParent, 1, result.length);
                    result = withParent;
                }
            }

            return result;
        }

        @MainThread
        @Override
        public void onStartLoading()
        {
            // deliver previously saved data if it was already loaded
            if (cachedFiles != null) deliverResult(cachedFiles);

            // if there is no observer yet then create one
            if (observer == null)
            {
                // Watches this directory for changes to its entries and for the directory itself
                // being deleted or moved.
                observer = new FileObserver(directory.getAbsolutePath(),
                        FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE
                                | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF)
                {
                    @Override
                    public void onEvent(int event, @Nullable String path)
                    {
                        // Events come on the observer's own thread; the loader is run from the
                        // main one.
                        app.core.util.MainThread.runOnMainThread(FileListLoader.this::onContentChanged);
                    }
                };

                observer.startWatching();
            }

            // background thread will deliver result
            if (takeContentChanged() || cachedFiles == null)
            {
                // and call loadInBackground().
                forceLoad();
            }
        }

        @MainThread
        @Override
        public void onStopLoading()
        {
            // Attempt to cancel the current asynchronous load.
            cancelLoad();
        }

        @MainThread
        @Override
        public void onReset()
        {
            super.onReset();

            // Ensure the loader is stopped
            cancelLoad();

            // At this point we can release the cached files
            if (cachedFiles != null)
            {
                cachedFiles = null;
            }

            // Stop monitoring for changes.
            if (observer != null)
            {
                observer.stopWatching();
                observer = null;
            }
        }

        /**
         * Caches the result of the load and sends it to the registered listener if the loader is started.
         *
         * @param files The result of the load
         */
        @Override
        public void deliverResult(File[] files)
        {
            // The result is cached even while the loader is stopped, so onStartLoading can deliver
            // it on restart without loading again.
            cachedFiles = files;
            if (isStarted()) super.deliverResult(files);
        }
    }

    public static class FileListAdapter extends ArrayAdapter<File>
    {

        /**
         * Parent of the listed directory; a row equal to it is labelled .. instead of its name.
         */
        public final File parentDir;
        public final LayoutInflater inflater;

        public FileListAdapter(Context context, File file)
        {
            super(context, android.R.layout.simple_list_item_1);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            parentDir = file.getParentFile();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            TextView item;
            if (convertView != null)
            {
                // Recycled rows are reused as they are, because every row is a TextView inflated
                // from item_text_list.
                item = (TextView) convertView;
            } else
            {
                //noinspection RedundantCast
                item = (TextView) inflater.inflate(LayoutIds.item_text_list, parent, false);
            }
            File file = getItem(position);
            item.setText(file.equals(parentDir) ? ".." : file.getName());
            boolean directory = file.isDirectory();
            Context context = getContext();
            // A folder or file icon, tinted for the theme, is placed at the start of the row.
            Drawable drawable = TintUtils.tintDrawable(ContextCompat.getDrawable(context, directory ? DrawableIds.ic_folder_white_36dp : DrawableIds.ic_file_white_36dp), context);
            item.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            return item;
        }
    }

    public FileBrowserFragment()
    {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapter needs directory, which onCreate sets before this callback runs.
        adapter = new FileListAdapter(getActivity(), directory);
        setListAdapter(adapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @MainThread
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The hosting context must implement FileSelectListener; otherwise this cast throws
        // ClassCastException on attach.
        listener = (FileSelectListener) context;
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        String path;
        // The assignment inside the condition reads the path once; a missing bundle or key falls
        // back to external storage.
        if (arguments != null && (path = arguments.getString("path")) != null)
        {
            this.directory = new File(path);
        } else
        {
            this.directory = Environment.getExternalStorageDirectory();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that the fragment keeps no reference to the detached activity.
        listener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        FileListAdapter adapter = (FileListAdapter) l.getAdapter();
        if (adapter != null)
        {
            File file = adapter.getItem(position);
            // The picked entry may be a directory, including the .. parent; the listener decides
            // how to handle it.
            listener.onFileSelected(file);
        }
    }

    public class FileLoaderCallbacks implements LoaderManager.LoaderCallbacks<File[]>
    {
        @Override
        public Loader<File[]> onCreateLoader(int id, Bundle args)
        {
            // The id and args are ignored; each new loader lists the fragment's current directory.
            return new FileListLoader(getActivity(), directory);
        }

        @MainThread
        @Override
        public void onLoadFinished(Loader<File[]> loader, File[] data)
        {
            // Set the new data in the adapter.
            ArrayAdapter<File> adapter = FileBrowserFragment.this.adapter;
            // Clearing first makes each load replace the list instead of appending to it.
            adapter.clear();
            if (data != null) adapter.addAll(data);

            // The list should now be shown.
            if (isResumed())
            {
                setListShown(true);
            } else
            {
                setListShownNoAnimation(true);
            }
        }

        @MainThread
        @Override
        public void onLoaderReset(Loader<File[]> loader)
        {
            // Drops the old file entries when the loader is reset.
            adapter.clear();
        }
    }
}
