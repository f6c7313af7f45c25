/*
 * Static Android utilities with no state of their own. For naming they give the file-provider
 * authority and the app label. For permissions they check grants and request one permission
 * through PermissionRequestFragment. For files they give the recordings folder, copy, create
 * parent folders, delete a file along with its gallery row, and trigger a media scan. They also
 * share a video through a chooser and read display size, orientation and density.
 */
package com.priterex.screenrecorderkit.videorecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.priterex.screenrecorderkit.videorecorder.interfaces.IPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.internal.PermissionRequestFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Helper
{
    private static final String TAG = "Helper";

    /**
     * The manifest declares the FileProvider under "${applicationId}.fileprovider", so the
     * authority follows the package of the app that loads the plug-in.
     */
    public static String getFileProviderAuthorityName(Context context)
    {
        return context.getPackageName() + ".fileprovider";
    }

    public static String getApplicationName(Context context)
    {
        // The label is the app's display name; getRecordingsFolder also uses it to name the public
        // Movies subfolder.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Asks for one runtime permission through PermissionRequestFragment; the reason is logged.
     */
    public static void requestPermission(Context context, String permission, String reason, IPermissionRequestCallback callback)
    {
        Log.d(TAG, "Requesting " + permission + " : " + reason);
        // PermissionRequestFragment takes a list, so the single permission is wrapped in a
        // one-element list.
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(permission);
        PermissionRequestFragment.requestPermissions(context, permissions, callback);
    }

    /**
     * Recordings are made in the app's cache (FileProvider's cache-path); the external folder is
     * the public Movies/<application name>.
     */
    public static String getRecordingsFolder(Context context, boolean external)
    {
        if (external)
        {
            File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            return new File(movies, getApplicationName(context)).getAbsolutePath();
        }

        return context.getCacheDir().getAbsolutePath();
    }

    public static void copyFile(File src, File dst)
    {
        // Both streams close when the block ends, even on failure; an IOException is printed and
        // not rethrown.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
        {
            byte[] buf = new byte[2048];
            int len;
            // read returns -1 at end of stream, which ends the loop; a 5000-byte file is copied as
            // 2048, 2048 and 904 bytes.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static void scanMedia(Context context, String path)
    {
        // With null MIME types the scanner goes by the file name, and with a null callback the
        // caller is not told when the scan finishes.
        MediaScannerConnection.scanFile(context, new String[]{ path }, null, null);
    }

    public static void shareVideo(Context context, String path, String text, String subject)
    {
        // FileProvider throws IllegalArgumentException unless the file lies under a folder
        // configured for this authority, such as the cache folder where recordings are made.
        Uri uri = FileProvider.getUriForFile(context, getFileProviderAuthorityName(context), new File(path));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Lets the app that receives the intent read the content URI without holding any storage
        // permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The subject doubles as the chooser's title; the ACTION_SEND intent travels inside the
        // chooser as EXTRA_INTENT.
        context.startActivity(Intent.createChooser(intent, subject));
    }

    public static boolean hasPermissions(Context context, String... permissions)
    {
        // Returns false at the first permission that is not granted; with no arguments the loop is
        // skipped and the result is true.
        for (String permission : permissions)
        {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }

        return true;
    }

    public static Point getRawScreenSize(Context context)
    {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static boolean isLandscape(Context context)
    {
        // Only ORIENTATION_LANDSCAPE counts, so portrait and undefined orientations both give
        // false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void makePathValid(String filePath)
    {
        // A bare name such as "clip.mp4" has no parent, so no folder is created; the result of
        // mkdirs is not checked.
        File parent = new File(filePath).getParentFile();
        if (parent != null)
        {
            parent.mkdirs();
        }
    }

    /**
     * Drops the gallery row that points at the file, then the file itself.
     */
    public static void deleteFileFromMediaStore(Context context, File file)
    {
        String path = file.getAbsolutePath();
        // Removes every external Files row whose DATA column equals the absolute path; if no row
        // matches, nothing is deleted and the file step still runs.
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + "=?", new String[]{ path });
        if (file.exists())
        {
            file.delete();
        }
    }

    public static int getDensityDpi(Context context)
    {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
