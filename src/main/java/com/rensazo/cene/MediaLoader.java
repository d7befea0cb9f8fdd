/*
 * Downloads URLs into an on-disk cache on the AsyncTask thread pool and reports to a
 * MediaLoaderListener. get and getBmp return a request id that the listener callbacks carry back,
 * and getBmp also decodes the file into a Bitmap. Each URL maps to one cache file named by a hash
 * of the URL. getCached, add, deleteUrl and downloads therefore all address the same file, and an
 * existing cached file is returned without any network access.
 */
package com.rensazo.cene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaLoader
{
    private static final int CONNECTION_TIMEOUT = 10000;

    /**
     * Last request id issued. It is bumped in each task's constructor, so the first id is 1.
     */
    private static int mReqId = 0;

    private static class DownloadTask extends AsyncTask<String, Integer, Object>
    {
        private String mUrl;
        private MediaLoaderListener mListener;
        private String mFileName;
        private PowerManager.WakeLock mWakeLock;
        private static final String TAG = "DownloadTask";
        private int mId;
        private boolean mDoDecode;

        public DownloadTask(String url, String filename, MediaLoaderListener listener, boolean doDecode)
        {
            mUrl = url;
            mFileName = filename;
            mListener = listener;
            mId = ++MediaLoader.mReqId;
            mDoDecode = doDecode;
        }

        public int reqId()
        {
            return mId;
        }

        /**
         * It returns a File, a Bitmap (when decoding) or null, and onPostExecute reports null as a
         * failure. A null URL or filename fails at once, and a cache hit skips the network.
         */
        @Override
        protected Object  doInBackground(String...dummy)
        {
            Object ret = null;
            int count;

            if (mUrl == null || mFileName == null) {
                return ret;
            }

            File cached = MediaLoader.getCached(mUrl);

            if (cached != null) {
                return (mDoDecode ? decodeFile(cached) : cached);
            }

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(mUrl);
                connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.connect();

                // log any status other than HTTP 200 OK
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-OK status is only logged; the body is still read and saved.
                    Log.e(TAG, "Server returned " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // Writes straight to the cache path; a download that fails midway deletes its
                // partial file.
                output = new FileOutputStream(mFileName);

                byte data[] = new byte[8192];
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    // stop if the task has been cancelled
                    if (isCancelled()) {
                        input.close();
                        input = null;
                        MediaLoader.delete(new File(mFileName));
                        Log.d(TAG, "Canceled");
                        return ret;
                    }
                    // Progress is a whole percentage computed in long arithmetic. For example,
                    // 4096 of 8192 bytes gives 50. No progress is sent when the server reports no
                    // length (-1) or zero.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {
                        // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }

                File f = new File(mFileName);
                // If decoding fails, ret is null and the listener gets onFailed, even though the
                // downloaded file stays in the cache.
                ret = (mDoDecode ? decodeFile(f) : f);
            } catch (Exception e) {
                e.printStackTrace();
                // A partial file is removed only if the output file was actually opened.
                if (output != null) {
                    MediaLoader.delete(new File(mFileName));
                }
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {

                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            return ret;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // keep the CPU running during the download
            PowerManager pm = (PowerManager) CeneApp.getAppContext().getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during the download. It is released in
            // onPostExecute.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            if (mListener != null) {
                mListener.onProgressUpdate(mId, progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A null result covers every failure path: bad arguments, an exception or a bitmap
            // that could not be decoded.
            mWakeLock.release();

            if (mListener != null) {
                if (result == null) {
                    Log.w(TAG, "Download failed: " + result);
                    mListener.onFailed(mId);
                } else {
                    if (mDoDecode) {
                        mListener.onBmpCompleted(mId, (Bitmap) result);
                    } else {
                        mListener.onCompleted(mId, (File) result);
                    }
                }
            }
        }
    }

    /**
     * Decodes at the file's own pixel size with no density scaling or dithering. It returns null
     * if decoding fails.
     */
    private static Bitmap decodeFile(File f)
    {
        Bitmap b = null;

        try {
            BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
            bmpOpts.inScaled = false;
            bmpOpts.inDither = false;
            b = BitmapFactory.decodeFile(f.getPath(), bmpOpts);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return b;
    }

    public interface IMediaLoaderListener
    {
        public void onCompleted(int id, final File file);
        public void onProgressUpdate(int id, int progress);
        public void onFailed(int id);
    }

    /**
     * All callbacks are empty by default, so callers override only what they need. onBmpCompleted
     * is called only for getBmp requests, and onCompleted only for get requests.
     */
    public static abstract class MediaLoaderListener implements IMediaLoaderListener
    {
        @Override
        public void onCompleted(int id, final File file) {
        }

        @Override
        public void onProgressUpdate(int id, int progress) {
        }

        @Override
        public void onFailed(int id) {
        }

        public void onBmpCompleted(int id, final Bitmap bmp) {
        }
    }

    /**
     * The download starts immediately on the shared thread pool. The returned id is the one later
     * passed to the listener.
     */
    public static int get(final String url, final MediaLoaderListener listener)
    {
        DownloadTask dt = new DownloadTask(url, MediaLoader.getFilename(url), listener, false);
        dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return dt.reqId();
    }

    public static int getBmp(final String url, final MediaLoaderListener listener)
    {
        DownloadTask dt = new DownloadTask(url, MediaLoader.getFilename(url), listener, true);
        dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return dt.reqId();
    }

    /**
     * Returns the cache file only if it exists as a regular file, otherwise null.
     */
    public static File getCached(final String url)
    {
        String fname = getFilename(url);
        File f = new File(fname);
        return (f.isFile() ? f : null);
    }

    public static void deleteUrl(final String url)
    {
        File f = getCached(url);

        if (f != null) {
            delete(f);
        }
    }

    public static void delete(final File f)
    {
        if (f.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    /**
     * Writes the bytes to the URL's cache file and returns its path, or null if the write fails.
     */
    public static String add(final String url, byte[] data)
    {
        String fname = getFilename(url);
        File file;

        try {
            file = new File(fname);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
                bos.write(data);
                bos.flush();
            } finally {
                bos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write leaves no partial file to be served as cached
            delete(new File(fname));
            fname = null;
        }

        return fname;
    }

    /**
     * Polynomial hash with multiplier 31 and a large odd starting value. The long arithmetic
     * simply wraps on overflow.
     */
    public static long hash(final String string)
    {
        long h = 1125899906842597L; // prime
        int len = string.length();

        for (int i = 0; i < len; i++) {
            h = 31 *h + string.charAt(i);
        }

        return h;
    }

    /**
     * The hash is written in hex; Long.toHexString treats negative values as unsigned, so the name
     * never contains a minus sign.
     */
    private static String getFilename(final String url)
    {
        return getCacheDir() + Long.toHexString(hash(url));
    }

    public static String getCacheDir()
    {
        return CeneApp.getDiskCacheDir() + "/media/";
    }
}
