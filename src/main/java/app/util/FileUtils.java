package app.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * For http(s) the result is an HttpURLConnection, which follows redirects.
     */
    public static URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        return connection;
    }

    /**
     * An HTTP 404 throws FileNotFoundException.
     */
    public static InputStream openStream(URL url) throws IOException {
        return openConnection(url).getInputStream();
    }

    public static BufferedInputStream openUrl(URL url) throws IOException {
        return new BufferedInputStream(openStream(url));
    }

    /**
     * Downloads url into target unless the server answers 304 Not Modified for lastModified.
     * Returns lastModified when nothing was downloaded, else the server's Last-Modified time, or 0
     * when it sent none. The download goes to a ".part" file first, so a failed or cancelled one
     * leaves target as it was.
     */
    public static long downloadIfModified(File target, URL url, long lastModified, CancelToken token)
            throws IOException {
        long modified = download(target, url, lastModified, token);
        return modified < 0 ? lastModified : modified;
    }

    /**
     * Same download as downloadIfModified; true when it wrote target.
     */
    public static boolean downloadIfNewer(File target, URL url, long localLastModified) throws IOException {
        return download(target, url, localLastModified, null) >= 0;
    }

    /**
     * Returns -1 when the server reports the file not modified since ifModifiedSince (0: always
     * download), else the server's Last-Modified time or 0.
     */
    private static long download(File target, URL url, long ifModifiedSince, CancelToken token)
            throws IOException {
        URLConnection connection = openConnection(url);
        if (ifModifiedSince > 0)
            connection.setIfModifiedSince(ifModifiedSince);
        if (connection instanceof HttpURLConnection
                && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            ((HttpURLConnection) connection).disconnect();
            return -1;
        }

        File part = new File(target.getPath() + ".part");
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                copy(in, out, token);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            in.close();
        }
        target.delete();
        if (!part.renameTo(target))
            throw new IOException("Can't rename " + part + " to " + target);
        return connection.getLastModified();
    }

    /**
     * Copies until the end of in. Neither stream is closed: in may be an archive entry that is still
     * being read.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        copy(in, out, null);
    }

    private static void copy(InputStream in, OutputStream out, CancelToken token) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            if (token != null && token.isStopped())
                throw new InterruptedIOException("Copy stopped");
            out.write(buffer, 0, count);
        }
    }

    /**
     * Deletes a file, or a directory with all its content. Null is ignored.
     */
    public static void deleteRecursively(File file) {
        if (file == null)
            return;
        clearDirectory(file);
        file.delete();
    }

    /**
     * Deletes everything inside directory and keeps the directory itself.
     */
    public static void clearDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }
}
