/*
 * A named thread that, once started, deletes a file or a whole directory tree, so the work stays
 * off the caller's thread.
 */
package app.core.util;

import app.util.FileUtils;

import java.io.File;

public final class FileDeleteThread extends Thread {
   public final File f;

   public FileDeleteThread(String displayName, File f) {
      super(displayName);
      this.f = f;
   }

   @Override
   public void run() {
      FileUtils.deleteRecursively(this.f);
   }
}
