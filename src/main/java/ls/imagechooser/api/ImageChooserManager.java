package ls.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts the camera or the gallery for a picture and turns the result into a ChosenImage. The
 * picture is kept as a file in the app's own files, in the folder BChooserPreferences names, so the
 * app can read it whatever app supplied it. The chooser type doubles as the request code.
 */
public class ImageChooserManager {

    /**
     * The FileProvider (declared in the manifest with this authority after the package name) that
     * lets the camera app write into the folder.
     */
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".imagechooser.fileprovider";
    /**
     * Thumbnails are sampled down until neither side is above this many pixels.
     */
    private static final int THUMBNAIL_MAX_SIZE = 640;

    private final Activity mActivity;
    private final int mChooserType;
    private final boolean mShouldCreateThumbnails;
    private ImageChooserListener mListener;
    private Bundle mExtras;
    /**
     * The file the camera writes to.
     */
    private String mFilePath;

    /**
     * @param chooserType ChooserType.REQUEST_CAPTURE_PICTURE or ChooserType.REQUEST_PICK_PICTURE
     */
    public ImageChooserManager(Activity activity, int chooserType, boolean shouldCreateThumbnails) {
        mActivity = activity;
        mChooserType = chooserType;
        mShouldCreateThumbnails = shouldCreateThumbnails;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        mListener = listener;
    }

    /**
     * Extras added to the camera or gallery intent.
     */
    public void setExtras(Bundle extras) {
        mExtras = extras;
    }

    /**
     * For a manager rebuilt after its activity was recreated: the path of the file the camera was
     * told to write, as choose returned it.
     */
    public void reinitialize(String path) {
        mFilePath = path;
    }

    /**
     * Deletes the files earlier choices left in the folder.
     */
    public void clearOldFiles() {
        // listFiles gives null when the folder cannot be listed. Thumbnails live in the folder
        // too, so they are deleted with the pictures.
        File[] files = getFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Starts the camera or the gallery for a result with the chooser type as request code. Returns
     * the file the camera will write, or null for the gallery. Throws when no app can take the
     * intent or the type is not a picture type.
     */
    public String choose() {
        Intent intent;
        if (mChooserType == ChooserType.REQUEST_CAPTURE_PICTURE) {
            File file = new File(getFolder(), "capture_" + System.currentTimeMillis() + ".jpg");
            // Kept before the camera starts so submit can find the file. choose returns it so a
            // manager rebuilt with reinitialize after the activity is recreated can find it as
            // well.
            mFilePath = file.getAbsolutePath();
            // The authority must match the provider in the manifest, and the folder must be in its
            // paths, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, file);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Without these grants the camera app cannot write through the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (mChooserType == ChooserType.REQUEST_PICK_PICTURE) {
            // Cleared so choose returns null for the gallery.
            mFilePath = null;
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            throw new IllegalArgumentException("Not a picture chooser type: " + mChooserType);
        }
        if (mExtras != null) {
            // Added last, so a key in them replaces the one set above, EXTRA_OUTPUT included.
            intent.putExtras(mExtras);
        }
        // The activity's onActivityResult must pass this same code to submit; the capture branch
        // there depends on it.
        mActivity.startActivityForResult(intent, mChooserType);
        return mFilePath;
    }

    /**
     * Hands a successful camera or gallery result to the listener on a background thread: the
     * camera's file, or a copy of the picture the result's Uri names, then its thumbnail. Anything
     * that fails goes to onError.
     */
    public void submit(final int requestCode, final Intent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File picture;
                    // length() is 0 both for a missing file and for an empty one, so a camera that
                    // wrote nothing falls through to the result's Uri.
                    if (requestCode == ChooserType.REQUEST_CAPTURE_PICTURE
                            && !TextUtils.isEmpty(mFilePath) && new File(mFilePath).length() > 0) {
                        picture = new File(mFilePath);
                    } else if (data != null && data.getData() != null) {
                        picture = copyToFolder(data.getData());
                    } else {
                        throw new IOException("No picture was returned.");
                    }
                    // Both the camera file and the gallery copy go through the same thumbnail
                    // step.
                    String path = mShouldCreateThumbnails ? createThumbnail(picture) : picture.getAbsolutePath();
                    if (mListener != null) {
                        // This runs on the worker thread, so the listener must post any view work
                        // to the main thread.
                        mListener.onImageChosen(new ChosenImage(path));
                    }
                } catch (Exception e) {
                    if (mListener != null) {
                        // Some exceptions carry no message, so toString gives at least the class
                        // name.
                        mListener.onError(e.getMessage() != null ? e.getMessage() : e.toString());
                    }
                }
            }
        }).start();
    }

    private File getFolder() {
        // mkdirs fails quietly; a folder that cannot be made surfaces later as an IOException on
        // write.
        File folder = new File(mActivity.getFilesDir(), new BChooserPreferences(mActivity).getFolderName());
        folder.mkdirs();
        return folder;
    }

    private File copyToFolder(Uri uri) throws IOException {
        // openInputStream can also throw FileNotFoundException, which is an IOException and goes
        // to onError.
        InputStream input = mActivity.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("Cannot read " + uri);
        }
        File file = new File(getFolder(), "picked_" + System.currentTimeMillis() + ".jpg");
        try {
            // If the output cannot be opened, the outer finally still closes the input. A copy
            // that fails partway leaves a partial file until clearOldFiles.
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
        return file;
    }

    /**
     * Writes a JPEG of the picture sampled down to THUMBNAIL_MAX_SIZE beside it and returns its
     * path; throws when the file is not a picture.
     */
    private String createThumbnail(File picture) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size, with no pixel memory. A file that is not a picture leaves outWidth
        // and outHeight at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getAbsolutePath(), options);
        int sampleSize = 1;
        // Example: 3000x4000 halves to 1500x2000 at 2, 750x1000 at 4 and 375x500 at 8, where it
        // stops. With -1 sizes the loop never runs and the decode below gives null.
        while (options.outWidth / sampleSize > THUMBNAIL_MAX_SIZE || options.outHeight / sampleSize > THUMBNAIL_MAX_SIZE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        // A fresh Options, because the bounds-only flag must not carry over into this full decode.
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("The chosen file is not a picture.");
        }
        // Kept beside the picture, in the same folder, so clearOldFiles removes it too.
        File thumbnail = new File(picture.getParentFile(), "thumb_" + picture.getName());
        OutputStream output = new FileOutputStream(thumbnail);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        } finally {
            output.close();
            // Frees the pixel memory at once; only the written file is still needed.
            bitmap.recycle();
        }
        return thumbnail.getAbsolutePath();
    }
}
