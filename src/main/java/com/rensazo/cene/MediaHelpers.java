/*
 * Saves recorded videos into the public DCIM/Cene folder, registers them in MediaStore and shares
 * them. storeVideo can copy the source to a fresh name built by getUniqueFile and copyFile, then
 * inserts a MediaStore row, requests a media scan and reads the stored path back through
 * getMediaStorePathFrom. shareVideo turns a file path into a content Uri with getContentUri, which
 * looks up the existing MediaStore row or inserts one. It then opens a chooser whose result comes
 * back to the activity under request code SHARE_ACTIVITY_RESULT.
 */
package com.rensazo.cene;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

public class MediaHelpers
{
    public static final String CENE_MEDIASTORE_TAG =            "Cene";
    public static final String CENE_MEDIA_PATH =                CENE_MEDIASTORE_TAG;
    public static final String CENE_VIDEO_MIME =                "video/mp4";
    public static int SHARE_ACTIVITY_RESULT =                   10006;

    /**
     * Returns the destination's absolute path, or null if anything fails. A null destination
     * (getUniqueFile can return one) throws inside the try and also yields null.
     */
    public static String copyFile(final String from, File to)
    {
        String fname;
        try {
            File src = new File(from);

            fname = to.getAbsolutePath();

            // create channels for source and destination files; both are closed on leaving, also
            // on failure
            try (FileInputStream inStream = new FileInputStream(src);
                 FileOutputStream outStream = new FileOutputStream(to)) {
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();

                // copy file contents from source to destination
                inChannel.transferTo(0, inChannel.size(), outChannel);
            }
        } catch (Exception e) {
            e.printStackTrace();
            fname = null;
        }

        return fname;
    }

    public static String getMediaStoreBasePath()
    {
        return Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM;
    }

    public static String getCenePath()
    {
        return getMediaStoreBasePath() + "/" + CENE_MEDIASTORE_TAG;
    }

    /**
     * Creates the Cene folder if it is missing, then tries up to ten names made of the current
     * millisecond count followed by one digit. For example, a time of 1234 gives "12340.mp4", then
     * "12341.mp4", and so on. It returns null if all ten names already exist.
     */
    public static File getUniqueFile(boolean video)
    {
        Date d = new Date();
        String outPath = getCenePath();
        String ext = (video ? ".mp4" : ".jpg");
        new File(outPath).mkdirs();

        for (int i = 0; i < 10; i++) {
            String outFilename = outPath + "/" + d.getTime() + i + ext;
            File file = new File(outFilename);
            if (!file.exists()) {
                return file;
            }
        }

        return null;
    }

    /**
     * Reads the given column from the first row the Uri returns. It returns null when the query
     * yields no cursor or no rows, and the cursor is always closed.
     */
    public static String getMediaStorePathFrom(final Context ctx, final Uri uri, final String column)
    {
        String ret = null;
        String[] projection = { column };
        Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndexOrThrow(column);
            ret = cursor.getString(column_index);
        }
        if (cursor != null) {
            cursor.close();
        }

        return ret;
    }

    /**
     * When doCopy is true the video is first copied to a unique Cene file, and that copy is what
     * gets registered; otherwise the file is registered where it is. It returns null if the copy
     * fails. Otherwise it returns the path MediaStore reports for the new row.
     */
    public static String storeVideo(final Context ctx, final String filename, final boolean doCopy)
    {
        long currentTime;
        Uri u;
        String fname = (doCopy ? copyFile(filename, getUniqueFile(true)) : filename);

        if (fname == null) {
            return null;
        }

        currentTime = System.currentTimeMillis();
        final ContentValues values = new ContentValues(4);
        values.put(MediaStore.Video.Media.TITLE, CENE_MEDIASTORE_TAG);
        values.put(MediaStore.Video.Media.DESCRIPTION, CENE_MEDIASTORE_TAG);
        values.put(MediaStore.Video.Media.MIME_TYPE, CENE_VIDEO_MIME);
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so a time of 1500 ms
        // gives 1 and 1500 respectively.
        values.put(MediaStore.Video.Media.DATE_ADDED, currentTime / 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, currentTime);
        values.put(MediaStore.Video.Media.DATA, fname);
        u = ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        // Ask the media scanner to scan the newly added video; the request uses the app context.
        CeneApp.getAppContext().sendBroadcast(
            new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", u));

        return getMediaStorePathFrom(ctx, u, MediaStore.Video.Media.DATA);
    }

    /**
     * Finds the MediaStore row whose path equals the file's absolute path and returns its id Uri;
     * for example, id 42 gives the base content Uri with "/42" appended. If there is no row but
     * the file exists, a new row holding only the path is inserted. Otherwise it returns null.
     */
    public static Uri getContentUri(final Context context, final File file, boolean isVideo)
    {
        String filePath = file.getAbsolutePath();
        Uri uri = null;
        Cursor cursor;

        if (isVideo) {
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.DATA + "=? ",
                    new String[] {
                            filePath
                    }, null);
        } else {
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[] {
                            filePath
                    }, null );
        }

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = (isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            uri = context.getContentResolver().insert(
                    (isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    values);
        }
        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    /**
     * Does nothing for a null activity or filename. Any failure while building or launching the
     * share intent is printed and swallowed.
     */
    public static void shareVideo(final Activity activity, final String filename)
    {
        if (activity == null || filename == null) {
            return;
        }

        try {
            final Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(CENE_VIDEO_MIME);
            // The stream is the MediaStore content Uri rather than a file path. It may be null if
            // the file neither has a row nor exists.
            share.putExtra(Intent.EXTRA_STREAM, getContentUri(activity, new File(filename), true));
            share.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.share_media_extra));
            final String shareTitle = activity.getResources().getString(R.string.share_media_title);
            share.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.share_media_subject));
            activity.startActivityForResult(Intent.createChooser(share, shareTitle), SHARE_ACTIVITY_RESULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
