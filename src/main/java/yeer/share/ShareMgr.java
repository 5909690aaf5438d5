package yeer.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shares text and images from the game script through ACTION_SEND and saves the script's images.
 * Image formats (imgEncode / picEncode): "jpg"/"jpeg", "webp", anything else is png. A pixel string
 * is the RGBA bytes of a width x height image, row by row, as decimal numbers separated by commas
 * (a JSON array of them works too).
 */
public class ShareMgr {
    public static ShareMgr ins = new ShareMgr();
    private Activity activity;
    private String authority;

    public void init(Activity activity, String authority) {
        this.activity = activity;
        this.authority = authority;
    }

    /**
     * Sends text and, when image is not null, the image. packageName/className pick the target;
     * without them the chooser titled dialogTitle asks.
     */
    public void showSystemShare(Uri image, String content, String title, String dialogTitle, String packageName, String className) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(image == null ? "text/plain" : "image/*");
        if (image != null) {
            i.putExtra(Intent.EXTRA_STREAM, image);
            // Lets the receiving app read the content uri of the shared file.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        i.putExtra(Intent.EXTRA_TEXT, content);
        i.putExtra(Intent.EXTRA_SUBJECT, title);
        i.putExtra(Intent.EXTRA_TITLE, title);
        // Both names pick one activity; a package alone lets the system pick inside it; neither
        // shows the chooser.
        if (packageName != null && className != null) {
            i.setClassName(packageName, className);
        } else if (packageName != null) {
            i.setPackage(packageName);
        } else {
            i = Intent.createChooser(i, dialogTitle);
        }
        activity.startActivity(i);
    }

    /** data: the image file's bytes in base64, with or without a "data:...;base64," head. */
    public void showSystemShareImageBase64(String data, String content, String title, String dialogTitle, String imgEncode, String packageName, String className) {
        // Everything after the first comma is decoded; with no comma indexOf gives -1, so the
        // whole string is. E.g. "data:image/png;base64,AAAA" decodes "AAAA". The bytes are written
        // as they are; imgEncode only picks the file name.
        File f = write(Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT), shareFile(imgEncode), imgEncode);
        showSystemShare(FileProvider.getUriForFile(activity, authority, f), content, title, dialogTitle, packageName, className);
    }

    public void showSystemShareImageBitmap(String data, int width, int height, String imgEncode, String content, String title, String dialogTitle, String packageName, String className) {
        File f = write(toBitmap(data, width, height), shareFile(imgEncode), imgEncode);
        showSystemShare(FileProvider.getUriForFile(activity, authority, f), content, title, dialogTitle, packageName, className);
    }

    /** Saves the pixel string as fileName in the folder dirName of the app's external files; null on failure. */
    public File saveBitmapStringToFile(String data, int width, int height, String dirName, String fileName, String picEncode) {
        try {
            File base = activity.getExternalFilesDir(null);
            // When external storage is unavailable getExternalFilesDir returns null and the
            // internal files folder is used.
            File dir = new File(base != null ? base : activity.getFilesDir(), dirName);
            // A failed mkdirs shows up as an exception on write, which returns null here.
            dir.mkdirs();
            return write(toBitmap(data, width, height), new File(dir, fileName), picEncode);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Adds a copy of file to the gallery; true when it got in. */
    public boolean saveImageFileToGallery(File file, String fileName, String desc) {
        Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
        // insertImage returns null when the gallery refuses the picture.
        return bm != null && MediaStore.Images.Media.insertImage(activity.getContentResolver(), bm, fileName, desc) != null;
    }

    private File shareFile(String encode) {
        File dir = new File(activity.getCacheDir(), "share");
        dir.mkdirs();
        // One file per format, e.g. "share.jpeg" or "share.png"; the next share of that format
        // overwrites it.
        return new File(dir, "share." + format(encode).name().toLowerCase());
    }

    private static Bitmap.CompressFormat format(String encode) {
        String e = encode == null ? "" : encode.toLowerCase();
        return e.equals("jpg") || e.equals("jpeg") ? Bitmap.CompressFormat.JPEG
                : e.equals("webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.PNG;
    }

    /** Writes image (file bytes, or a Bitmap compressed as encode) to f. */
    private static File write(Object image, File f, String encode) {
        try {
            OutputStream out = new FileOutputStream(f);
            try {
                // Quality 100; PNG is lossless and ignores it.
                if (image instanceof Bitmap)
                    ((Bitmap) image).compress(format(encode), 100, out);
                else
                    out.write((byte[]) image);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Share callers get this unchecked; saveBitmapStringToFile catches it and returns
            // null.
            throw new IllegalStateException(e);
        }
        return f;
    }

    private static Bitmap toBitmap(String data, int width, int height) {
        int[] px = new int[width * height];
        int[] c = new int[4];
        int n = 0, v = 0;
        boolean digit = false;
        // Runs one step past the end with a made-up comma so the last number is stored.
        for (int i = 0, len = data.length(); i <= len; i++) {
            char ch = i < len ? data.charAt(i) : ',';
            // Any non-digit ends a number, so commas, spaces and brackets all separate; minus
            // signs are dropped and values are not held to 0..255.
            if (ch >= '0' && ch <= '9') {
                v = v * 10 + ch - '0';
                digit = true;
            } else if (digit) {
                // n & 3 picks the channel in R, G, B, A order; the fourth completes pixel n >> 2.
                // E.g. "255,0,0,128" makes px[0] red at alpha 128.
                c[n & 3] = v;
                if ((n & 3) == 3)
                    px[n >> 2] = Color.argb(c[3], c[0], c[1], c[2]);
                n++;
                v = 0;
                digit = false;
            }
        }
        // Exactly four numbers per pixel, e.g. 16 for 2x2. Too many fail earlier with an index out
        // of bounds on px.
        if (n != px.length * 4)
            throw new IllegalArgumentException(n + " numbers for " + width + "x" + height + " RGBA pixels");
        return Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888);
    }
}
