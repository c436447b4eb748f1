package com.braravia.komaci.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files for the camera and gallery. The media type is 1201 for an image (.jpg) and 1202 for a
 * video (.mp4).
 */
public class MediaUtil {

    private static final int MEDIA_TYPE_IMAGE = 1201;

    /**
     * Creates an empty, uniquely named file in the app's external Pictures (image) or Movies
     * (video) directory, e.g. "IMG_20200105_143000_<random digits>.jpg". Returns null if it cannot be
     * created.
     */
    public static File createMediaFile(Context context, int type){
        boolean isImage = type==MEDIA_TYPE_IMAGE;
        File directory = context.getExternalFilesDir(isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
        try {
            return File.createTempFile(getFileNamePrefix(isImage) + "_", isImage ? ".jpg" : ".mp4", directory);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A file Uri for a new capture in the public Pictures/komaci directory (created if missing),
     * e.g. ".../Pictures/komaci/VID_20200105_143000.mp4". The file itself is not created.
     */
    public static Uri getOutputMediaFileUri(int type){
        boolean isImage = type==MEDIA_TYPE_IMAGE;
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "komaci");
        directory.mkdirs();
        return Uri.fromFile(new File(directory, getFileNamePrefix(isImage) + (isImage ? ".jpg" : ".mp4")));
    }

    /**
     * The file system path of a file Uri, or the DATA column of a content Uri as the content
     * resolver reports it. Returns null when the resolver has no row or no path for it.
     */
    public static String getPath(Context context, Uri uri){
        if("file".equalsIgnoreCase(uri.getScheme())){
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if(cursor!=null){
            if(cursor.moveToFirst()){
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Decides by MIME type: the content resolver's for a content Uri, otherwise the one of the
     * file extension (so web URLs and file paths work too).
     */
    public static boolean isImage(Context context, Uri uri){
        String mimeType;
        if("content".equalsIgnoreCase(uri.getScheme())){
            mimeType = context.getContentResolver().getType(uri);
        }else{
            mimeType = getMimeType(uri.toString());
        }
        return mimeType!=null && mimeType.startsWith("image/");
    }

    /**
     * The MIME type of the path's or URL's extension, e.g. "image/jpeg" for ".../a.JPG?x=1", or
     * null when the extension is unknown.
     */
    public static String getMimeType(String path){
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(path).toLowerCase(Locale.ENGLISH));
    }

    /**
     * The text after the last dot of the last path segment, query and fragment left out, e.g.
     * "mp4" for "https://host/tmp/clip.mp4?v=2". "" when there is none.
     */
    public static String getExtension(String path){
        String fileName = Uri.parse(path).getLastPathSegment();
        if(fileName==null || !fileName.contains(".")){
            return "";
        }
        return fileName.substring(fileName.lastIndexOf('.') + 1);
    }

    private static String getFileNamePrefix(boolean isImage){
        return (isImage ? "IMG_" : "VID_") + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
    }
}
