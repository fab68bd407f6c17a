/*
 * Keeps a local copy of a remote file up to date without blocking readers. ensureLocal swaps in a
 * previously downloaded ".new" copy and downloads synchronously only when no local file exists.
 * Otherwise it starts a background sync at most once an hour, based on a last-sync time kept in a
 * private preferences file. sync downloads to ".tmp" only when the remote copy is newer and
 * publishes it as ".new" for the next ensureLocal. The shared lock keeps that rename and the swap
 * from overlapping.
 */
package app.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.util.FileUtils;
import app.strings.LogStrings;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class FileSync {
   public final Object lock;
   public volatile boolean syncing;
   public final File localFile;
   public final URL remoteUrl;
   public final Context context;
   public final SharedPreferences prefs;
   public final String prefKey;

   public File ensureLocal() {
      File newFile = this.sideFile(".new");
      if(newFile.exists()) {
         synchronized(this.lock) {
            this.localFile.delete();
            newFile.renameTo(this.localFile);
         }
      }

      if(!this.localFile.exists()) {
         try {
            // On an I/O failure this returns null, and the sync time is recorded only after the
            // download succeeds.
            FileUtils.downloadIfNewer(this.localFile, this.remoteUrl, this.localFile.lastModified());
            this.prefs.edit().putLong(this.prefKey, System.currentTimeMillis()).commit();
            return this.localFile;
         } catch (IOException e) {
            return null;
         }
      } else {
         // refresh in the background at most once an hour
         boolean fresh = this.prefs.getLong(this.prefKey, 0L) + 3600000L >= System.currentTimeMillis();
         if(!fresh && !this.syncing && ConnectionUtils.isNetworkAvailable(this.context)) {
            // Set before the thread starts, so a call right after this one sees it.
            this.syncing = true;
            Thread thread = new Thread(new FileSync.SyncRunnable(), "FileSyncThread");
            thread.setDaemon(true);
            thread.setPriority(3);
            thread.start();
         }

         return this.localFile;
      }
   }

   public final void sync() {
      File tmpFile = this.sideFile(".tmp");
      File newFile = this.sideFile(".new");
      tmpFile.delete();

      try {
         if(FileUtils.downloadIfNewer(tmpFile, this.remoteUrl, this.localFile.lastModified())) {
            synchronized(this.lock) {
               newFile.delete();
               tmpFile.renameTo(newFile);
            }
         }

         // The time is recorded even when nothing newer was found, so an unchanged remote is
         // checked again only after another hour.
         this.prefs.edit().putLong(this.prefKey, System.currentTimeMillis()).commit();
      } catch (IOException e) {
         Log.w("m", LogStrings.newBuilder("File sync failed for \'").append(this.remoteUrl).append("\'").toString(), e);
         tmpFile.delete();
      }

   }

   public final File sideFile(String suffix) {
      // Example: "/data/guide.xml" with ".new" gives "/data/guide.xml.new" in the same directory.
      return new File(this.localFile.getParent(), this.localFile.getName() + suffix);
   }

   public FileSync(File localFile, URL remoteUrl, Context context, String prefKey) {
      this.lock = new Object();
      this.syncing = false;
      this.localFile = localFile;
      this.remoteUrl = remoteUrl;
      this.context = context;
      this.prefs = context.getSharedPreferences(context.getPackageName() + "_filesync", Context.MODE_PRIVATE);
      this.prefKey = prefKey;
   }

   public final class SyncRunnable implements Runnable {

      @Override
      public void run() {
         FileSync.this.syncing = true;
         try {
            FileSync.this.sync();
         } catch (Throwable e) {
            Log.w("Syncronization failed", e);
         } finally {
            // Cleared in finally, so a failed sync does not stop later ones from starting.
            FileSync.this.syncing = false;
         }
      }

      public SyncRunnable() {
      }
   }
}
