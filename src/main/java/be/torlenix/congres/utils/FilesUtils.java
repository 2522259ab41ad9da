/*
 * Copies the bundled database and images from the APK assets into app storage, and manages PDF
 * files, cache folders and byte-level file copies. copyDBToFS() writes the database only when no
 * copy exists yet, and copyImagesToFS() copies three asset folders into the folders given by
 * ImageUtils using the asset copyFile(). The cache helpers choose external or internal cache
 * storage and create the folder with a .nomedia marker. Failed copies are logged with
 * printStackTrace, and partially written output is deleted.
 */
package be.torlenix.congres.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import be.torlenix.congres.models.mainmodels.ImageModel;
import be.torlenix.congres.models.mainmodels.LooknFeelImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

public class FilesUtils {

    public static final String IMAGE_TO_SHARE = "image_to_share.png";

    /**
     * Returns true only when the database was copied during this call; it returns false both when
     * a copy already existed and when copying failed.
     */
    public static boolean copyDBToFS(Context context) {
        boolean returnValue;
        File db = context.getDatabasePath("congres.db");
        if (!db.exists()) {
            // The databases folder may not exist before the first database is opened, and
            // FileOutputStream cannot create missing parent folders.
            db.getParentFile().mkdirs();
            Log.e("FilesUtils","Copying of DB to FS");
            InputStream myInput = null;
            FileOutputStream myOutput = null;
            try {
                myInput = context.getAssets().open("congres.db");
                myOutput = new FileOutputStream(db);
                byte[] buffer = new byte[2048];
                int length;
                while((length = myInput.read(buffer))>0) {
                    myOutput.write(buffer, 0, length);
                }
                myInput.close();
                myOutput.flush();
                myOutput.close();
                returnValue = true;
            } catch (Exception e) {
                e.printStackTrace();
                returnValue = false;
            } finally {
                // Closes any stream left open when an exception skipped the close calls above.
                closeQuietly(myInput);
                closeQuietly(myOutput);
            }
            if (!returnValue) {
                // Deleting the partial file means db.exists() is false on the next call, so the
                // copy is attempted again instead of keeping a broken database.
                db.delete();
            }
        }
        else {
            Log.e("FilesUtils","DB already exist");
            returnValue = false;
        }
        return returnValue;
    }

    public static void removeDBFromFS(Context context){
        File db = context.getDatabasePath("congres.db");
        recursivelyRemoveFile(db);
    }

    /**
     * Deletes every plain file under f; directories are walked but not themselves deleted, so the
     * folder tree stays in place.
     */
    public static void recursivelyRemoveFile(File f){
        if(f.isDirectory()){
            for(File child : f.listFiles())
                recursivelyRemoveFile(child);
        }
        else
            f.delete();
    }

    /**
     * Each of the three asset groups has its own try block, so a failure listing one folder does
     * not stop the others. Per-file errors are caught inside copyFile, so one bad file does not
     * end its loop.
     */
    public static void copyImagesToFS(Context context, List<LooknFeelImage> images, LFUtils.Dpi dpi) {

        String source = "images";
        String source_floors = "floors";
        String source_decor = "decor";
        AssetManager assetManager = context.getAssets();
        String files[] = null;
        try {
            files = assetManager.list(source);
            for (String file : files) {
                String inFile = new File(source, file).getPath();
                File outFile = new File(ImageUtils.getImageFolder(),file);
                copyFile(inFile, assetManager, outFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            files = assetManager.list(source_floors);
            for (String file : files) {
                String inFile = new File(source_floors, file).getPath();
                File outFile = new File(ImageUtils.getImageFloorFolder(),file);
                copyFile(inFile, assetManager, outFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            for(LooknFeelImage image : images){
                ImageModel imageModel = image.getImage(dpi);
                // Decor images are copied only when the image for this dpi exists and has a
                // positive id; the asset and target names both come from
                // ImageUtils.getImageFileName.
                if(imageModel != null && imageModel.getId() > 0){
                    String imageName = ImageUtils.getImageFileName(imageModel.getId());
                    String inFile = new File(source_decor, imageName).getPath();
                    File outFile = new File(ImageUtils.getImageDecorFolder(), imageName);
                    copyFile(inFile, assetManager, outFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies at most maxSize bytes from src to dst and returns the number of bytes copied. A null
     * src returns 0 without touching dst. Example: a 5000-byte source with maxSize 4096 copies
     * 4096 bytes.
     */
    public static long copyFile(File src, File dst, long maxSize) throws IOException {
        long out = 0;
        if (src != null) {
            if (!dst.exists()) {
                dst.createNewFile();
            }
            FileChannel inChannel = null, outChannel = null;
            FileInputStream fis = null;
            FileOutputStream fos = null;

            try {
                fis = new FileInputStream(src);
                // Opening the output stream truncates dst, so any old content longer than the copy
                // is removed.
                fos = new FileOutputStream(dst);
                inChannel = fis.getChannel();
                outChannel = fos.getChannel();
                long size = inChannel.size();
                if (size > maxSize)
                    size = maxSize;
                // transferFrom may move fewer bytes than requested, so the loop continues from
                // position out until size is reached. An empty source runs once, transfers 0 and
                // stops.
                do {
                    out += outChannel.transferFrom(inChannel, out, size - out);
                } while (out < size);
            } finally {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (fis != null) {
                    fis.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
        }
        return out;
    }

    /**
     * Copies one asset into out through a 2048-byte buffer; errors are printed rather than thrown.
     */
    public static void copyFile(String filename, AssetManager assetManager, File out) {
        OutputStream output = null;
        InputStream input = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(out));
            input = assetManager.open(filename);
            byte data[] = new byte[2048];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The output is closed before the delete so the partial file is no longer held open.
            closeQuietly(output);
            out.delete();
        } finally {
            closeQuietly(output);
            closeQuietly(input);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static final String PDF_FOLDER = "/pdfs";
    private static final String PDF_EXTENSION = ".pdf";

    public static String getPdfFolder(Context c){
        return c.getFilesDir().getAbsolutePath() + PDF_FOLDER;
    }

    /**
     * For id 42 this gives <filesDir>/pdfs/42.pdf; File resolves the leading slash of the child
     * against the parent. The folder itself is not created here.
     */
    public static File getPdfFile(Context ctx, int id){
        return new File(getPdfFolder(ctx),"/"+id+PDF_EXTENSION);
    }

    public static boolean isPdfFileExists(Context ctx, int id){
        return new File(getPdfFolder(ctx),"/"+id+PDF_EXTENSION).exists();
    }

    public static void deletePdfFile(Context ctx, int id){
        File file = new File(getPdfFolder(ctx),"/"+id+PDF_EXTENSION);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Returns the cache folder for the given name and creates it, with a .nomedia file, when it
     * does not exist yet; throws IOException if it cannot be made.
     */
    public static File getFinalCacheDirectory(Context ctx, String folder) throws IOException {
        File file = getDiskCacheDir(ctx, folder);
        return createDirIfNeeded(file);
    }

    /**
     * Uses the external cache when storage is mounted or not removable, and falls back to internal
     * cache when the external one is null. The folder is not created here; an empty or null
     * uniqueName returns the cache root itself.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheFolder;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !isExternalStorageRemovable()) {
            cacheFolder = getExternalCacheDir(context);
            if (cacheFolder == null)
                cacheFolder = context.getCacheDir();
        }else {
            try{
                cacheFolder = context.getCacheDir();
            }catch(Exception e){
                // Used only if getCacheDir throws; the public Downloads folder then becomes the
                // cache root.
                cacheFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }
        }
        if(TextUtils.isEmpty(uniqueName))
            return cacheFolder;
        else
            return new File(cacheFolder.getPath() + File.separator + uniqueName);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    private static File createDirIfNeeded(File file) throws IOException {
        if(file != null && !file.exists()) {
            // mkdirs can return false when the folder already exists, for example when another
            // thread created it, so only a missing directory counts as an error.
            if (!file.mkdirs() && !file.isDirectory()) {
                throw new IOException("error make directory");
            }
            // A .nomedia file makes the Android media scanner skip this folder. It is written only
            // when the folder was just created.
            File nomedia = new File(file, ".nomedia");
            nomedia.createNewFile();
        }
        return file;
    }

    /**
     * Copies the raw bytes of the file at uri.getPath() to toFile without decoding them, so it
     * only works for a Uri whose path is a local file. Any existing toFile is deleted first, and
     * IO errors are printed, not thrown.
     */
    public static void saveBitmap(File toFile, Uri uri) {
        if (toFile.exists())
            toFile.delete();
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(uri.getPath()));
            out = new BufferedOutputStream(new FileOutputStream(toFile));
            byte[] buf = new byte[1024];
            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
