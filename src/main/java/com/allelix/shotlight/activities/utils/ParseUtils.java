/*
 * Static helpers for the camera app's media files, screen units, resolution lists and menu labels.
 * getFiles walks a directory tree collecting .mp4 and .jpg files; getLastVideoNumber and
 * getOnlyPhotoFiles filter such results by the last three characters of each path, and
 * getLastVideoNumber also parses the number after an underscore. The gallery update methods run
 * MediaScannerConnection scans on new threads so the caller returns at once. The class keeps no
 * fields, so calls share no state.
 */
package com.allelix.shotlight.activities.utils;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.allelix.shotlight.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ParseUtils {
    /**
     * Keeps paths whose last three characters are "jpg", compared case-sensitively, so ".JPG"
     * files are dropped; input order is kept.
     */
    public static List<String> getOnlyPhotoFiles(List<File> allVideoAndPhotoFiles) {
        List<String> nameOfImages = new ArrayList<>();
        String s;
        for (File f : allVideoAndPhotoFiles) {
            s = f.getAbsolutePath();
            if (s.substring(s.length() - 3).equals("jpg")) {
                nameOfImages.add(s);
            }
        }
        return nameOfImages;
    }

    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // Narrowing to int and comparing back detects lengths above Integer.MAX_VALUE, which a
            // byte array cannot hold.
            int length = (int) longlength;
            if (length != longlength) {
                throw new IOException("File size >= 2 GB");
            }
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    /**
     * Joins the parts after each underscore, each cut at its first dot. Example: "a/IMG_7.jpg"
     * splits into "a/IMG" and "7.jpg", giving "7"; "x_1_2.jpg" gives "1" + "2" = "12". A path with
     * no underscore gives an empty string.
     */
    public static String getNumberOfFileMedia(String photoPath) {
        String number = "";
        String[] mass = photoPath.split("_");
        for (int i = 1; i < mass.length; i++) {
            String string = mass[i];
            String[] mass2 = string.split("\\.");
            number += mass2[0];

        }
        Log.i("getNumberOfFileMedia", "number " + number);
        return number;
    }

    /**
     * Decides by file extension only, through the platform MIME map; the file contents are not
     * read. Both the jpg and jpeg MIME names are accepted.
     */
    public static boolean isItPhoto(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
        if (extension != null) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return "image/jpg".equals(mimeType) | "image/jpeg".equals(mimeType);
        }
        return false;
    }

    public static boolean isPhotoPath(String photoPath) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(photoPath);
        if (extension != null) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return "image/jpg".equals(mimeType) | "image/jpeg".equals(mimeType);
        }
        return false;
    }

    /**
     * Recurses into subdirectories and flattens every match into one array, leaving out the
     * directories themselves. The extension is taken from the last dot and compared
     * case-sensitively. Null input, as listFiles gives for a missing or unreadable directory,
     * returns null, and a null result from a subdirectory is skipped.
     */
    public static File[] getFiles(File[] input) {
        List<File> fileList = new ArrayList<>();
        File[] result = null;
        if (input != null) {
            for(int i = 0; i < input.length; i++) {
                String name = input[i].getName();
                if(input[i].isDirectory()) {
                    File[] subFiles = getFiles(input[i].listFiles());
                    if(subFiles != null) {
                        fileList.addAll(Arrays.asList(subFiles));
                    }
                } else {
                    if(name.lastIndexOf(".") != -1) {
                        String ext = name.substring(name.lastIndexOf("."));
                        if(ext.equals(".mp4") || ext.equals(".jpg")) {
                            fileList.add(input[i]);
                        }
                    }
                }
            }
            result = new File[fileList.size()];
            fileList.toArray(result);
        }
        return result;
    }

    /**
     * Returns the largest number found in .mp4 names under dir, or 0 if none parse. Example:
     * VID_3.mp4 and VID_12.mp4 give 3 and 12, sorted numerically, so 12 is returned.
     */
    public static int getLastVideoNumber(File dir) {
        File[] AllVideoAndPhotoFiles = getFiles(dir.listFiles());
        // A folder that does not exist yet or cannot be listed has no numbered video.
        if (AllVideoAndPhotoFiles == null) {
            return 0;
        }
        List<String> nameOfImages = new ArrayList<>();
        List<Integer> allNumbersOfPhoto = new ArrayList<>();
        String s;
        for (File f : AllVideoAndPhotoFiles) {
            s = f.getAbsolutePath();
            if (s.substring(s.length() - 3).equals("mp4")) {
                nameOfImages.add(s);
            }
        }
        for (String photoNumber : nameOfImages) {
            try {
                String mass[] = photoNumber.split("_");
                // The number is the text between the first and second underscore of the whole
                // absolute path, cut at its first dot; text that does not parse is logged and
                // skipped.
                String mass2[] = mass[1].split("\\.");
                allNumbersOfPhoto.add(Integer.parseInt(mass2[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Collections.sort(allNumbersOfPhoto);
        int n;
        if (allNumbersOfPhoto.size() == 0) {
            n = 0;
        } else {
            n = allNumbersOfPhoto.get(allNumbersOfPhoto.size() - 1);
        }
        Log.d("Last", "Last number of Video -" + n);
        return n;
    }

    /**
     * Starts one thread per file, each scanning it as image/jpeg. The caller's list is emptied
     * right after the threads start; each thread has already captured its own File, so the scans
     * still get their paths.
     */
    public static void updateNewPhotosInGallery(ArrayList<File> listFiles, final Context context) {
        for (int i = 0; i < listFiles.size(); i++) {
            final File currentFile = listFiles.get(i);
            Thread myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaScannerConnection.scanFile(context,
                            new String[]{currentFile.getPath()},
                            new String[]{"image/jpeg"}, null);
                }
            });
            myThread.start();
        }
        listFiles.clear();
    }

    /**
     * Null input does nothing; an exception inside the scan thread is printed instead of
     * propagating out of run.
     */
    public static void updateOneNewPhotoInGallery(File oldPhoto, final Context context) {
        if (oldPhoto != null) {
            final File currentFile = oldPhoto;
            Thread myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MediaScannerConnection.scanFile(context,
                                new String[]{currentFile.getPath()},
                                new String[]{"image/jpeg"}, null);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            myThread.start();
        }
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // dp = px * 160 / densityDpi. Example: at 320 dpi the divisor is 2, so 100 px becomes 50
        // dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static String getNameForFile() {
        String FORMAT = "yyyyMMdd_HHmmss";
        // Locale.US keeps the digits ASCII whatever the device locale; the result is a
        // 15-character string of date digits, an underscore and time digits.
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT, Locale.US);
        Date currentDate = new Date();
        return dateFormat.format(currentDate);
    }

    public static String[] getMenuItemsFromRes(Context ctx){
        String res;
        // The index order is fixed: camera, gallery, the devices entry, shop, blog, feedback.
        String[] mres = new String[6];
        res = ctx.getResources().getString(R.string.cameraMenu);
        mres[0] = res;
        res = ctx.getResources().getString(R.string.galleryMenu);
        mres[1] = res;
        res = ctx.getResources().getString(R.string.Iblazr2devicesMenu);
        mres[2] = res;
        res = ctx.getResources().getString(R.string.shopMenu);
        mres[3] = res;
        res = ctx.getResources().getString(R.string.blogMenu);
        mres[4] = res;
        res = ctx.getResources().getString(R.string.feedbackMenu);
        mres[5] = res;

        return mres;
    }

    /**
     * @param arrays Sorts an array from larger resolution to less by width
     */
    public static void sortResolutions(String[] arrays) {
        // Compares only the integer before the first "x", larger first; heights are ignored, equal
        // widths compare as 0, and the object sort is stable, so ties keep their input order.
        // Example: "1920x1080" sorts before "1280x720". A string without a numeric width throws
        // NumberFormatException.
        Arrays.sort(arrays, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int i = 0;
                String[] llhs = lhs.split("x");
               String[] rrhs = rhs.split("x");
                if (Integer.parseInt(llhs[0]) > Integer.parseInt(rrhs[0]))
                    i = -1;
                else if (Integer.parseInt(rrhs[0]) > Integer.parseInt(llhs[0]))
                    i = 1;
                return i;
            }
        });
    }

    /**
     * Same width-descending order as sortResolutions, applied to the list in place.
     */
    public static void sortResolutionsList(List<String> arrays) {
        Collections.sort(arrays, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int i = 0;
                String[] llhs = lhs.split("x");
                String[] rrhs = rhs.split("x");
                if (Integer.parseInt(llhs[0]) > Integer.parseInt(rrhs[0]))
                    i = -1;
                else if (Integer.parseInt(rrhs[0]) > Integer.parseInt(llhs[0]))
                    i = 1;
                return i;
            }
        });
    }

    /**
     * Picks the size with the largest width times height; on a tie the earlier entry stays because
     * only a strictly larger area replaces it. The list must be non-empty, since get(0) runs
     * first.
     */
    public static Camera.Size getBestPreviewSize(List<Camera.Size> supportedPreviewSizes) {
        Camera.Size result = supportedPreviewSizes.get(0);
        for (int i = 1; i < supportedPreviewSizes.size(); i++) {
            if ((supportedPreviewSizes.get(i).width * supportedPreviewSizes.get(i).height) > (result.width * result.height)) {
                result = supportedPreviewSizes.get(i);
            }
        }
        return result;
    }

}
