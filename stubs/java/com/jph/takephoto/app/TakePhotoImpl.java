// Stand-in for the TakePhoto library's TakePhotoImpl: the camera gets ACTION_IMAGE_CAPTURE with the
// output Uri, the album the system picker (ACTION_GET_CONTENT, several images); picked images are
// copied to files, compressed by scaling and JPEG quality (or copied when already small enough), and
// the paths go to the TakeResultListener.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.LubanOptions;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, which compresses off the calling thread and reports back through a callback,
 * this stub copies, decodes and compresses every picked image synchronously inside
 * onActivityResult, on whatever thread delivers the result, before it calls the listener.
 */
public class TakePhotoImpl implements TakePhoto {

    private static final int REQUEST_CAPTURE = 0x3101;
    private static final int REQUEST_PICK = 0x3102;
    private static final String KEY_OUT_URI = "takephoto_out_uri";
    private static final String KEY_LIMIT = "takephoto_limit";

    private final Fragment fragment;
    private final TakeResultListener listener;
    private Uri outPutUri;
    private int limit;
    private CompressConfig compressConfig;
    private TakePhotoOptions takePhotoOptions;

    public TakePhotoImpl(Fragment fragment, TakeResultListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outPutUri = savedInstanceState.getParcelable(KEY_OUT_URI);
            limit = savedInstanceState.getInt(KEY_LIMIT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_OUT_URI, outPutUri);
        outState.putInt(KEY_LIMIT, limit);
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        this.outPutUri = outPutUri;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    public void onPickMultiple(int limit) {
        this.limit = limit;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
        fragment.startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        // showCompressDialog is ignored here, so no progress dialog ever appears; the library
        // shows one while it compresses when this is true.
        this.compressConfig = config;
    }

    @Override
    public void setTakePhotoOptions(TakePhotoOptions options) {
        this.takePhotoOptions = options;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        ArrayList<TImage> images = new ArrayList<>();
        try {
            List<File> originals = new ArrayList<>();
            if (requestCode == REQUEST_CAPTURE) {
                originals.add(toFile(outPutUri));
            } else {
                List<Uri> uris = new ArrayList<>();
                ClipData clip = data == null ? null : data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                } else if (data != null && data.getData() != null) {
                    uris.add(data.getData());
                }
                // The system picker lets the user select any number of images, so those past limit
                // are silently dropped here, whereas the library's own album stops the selection
                // at the limit.
                for (int i = 0; i < uris.size() && (limit <= 0 || i < limit); i++) {
                    originals.add(copyToFile(uris.get(i)));
                }
            }
            for (File original : originals) {
                if (!original.isFile() || original.length() == 0) {
                    throw new IOException("No image at " + original);
                }
                TImage image = new TImage(original.getAbsolutePath());
                images.add(image);
                if (compressConfig == null) {
                    image.setCompressPath(original.getAbsolutePath());
                } else {
                    File compressed = compress(original);
                    image.setCompressPath(compressed.getAbsolutePath());
                    if (!compressConfig.isEnableReserveRaw()) {
                        original.delete();
                    }
                }
            }
        } catch (IOException e) {
            listener.takeFail(new TResult(images), e.getMessage());
            return;
        }
        if (images.isEmpty()) {
            listener.takeFail(new TResult(images), "No image picked");
        } else {
            listener.takeSuccess(new TResult(images));
        }
    }

    private Context context() {
        return fragment.getActivity();
    }

    private File toFile(Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("No output Uri");
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        return copyToFile(uri);
    }

    /**
     * Copies a picked image into the app's pictures folder, so the original is never touched.
     */
    private File copyToFile(Uri uri) throws IOException {
        File dir = context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context().getFilesDir();
        }
        dir.mkdirs();
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context().getContentResolver().getType(uri));
        if (TextUtils.isEmpty(ext)) {
            ext = "jpg";
        }
        File file = File.createTempFile("IMG_", "." + ext, dir);
        InputStream in = context().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Can't read " + uri);
        }
        copy(in, new FileOutputStream(file));
        return file;
    }

    /**
     * Scales the photo into the configured width and height, then lowers the JPEG quality (and if
     * need be the size) until it fits the configured file size. A photo that already fits is copied.
     */
    private File compress(File original) throws IOException {
        LubanOptions options = compressConfig.getLubanOptions();
        int maxWidth = options == null ? 0 : options.getMaxWidth();
        int maxHeight = options == null ? 0 : options.getMaxHeight();
        int maxSize = options == null ? 0 : options.getMaxSize();
        File dir = new File(context().getCacheDir(), "takephoto_compress");
        dir.mkdirs();
        String name = original.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(original, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        int rotation = takePhotoOptions != null && takePhotoOptions.isCorrectImage() ? rotationOf(original) : 0;
        int shownWidth = rotation % 180 == 0 ? width : height;
        int shownHeight = rotation % 180 == 0 ? height : width;
        float scale = 1f;
        if (maxWidth > 0 && shownWidth > maxWidth) {
            scale = Math.min(scale, (float) maxWidth / shownWidth);
        }
        if (maxHeight > 0 && shownHeight > maxHeight) {
            scale = Math.min(scale, (float) maxHeight / shownHeight);
        }
        boolean smallEnough = maxSize <= 0 || original.length() <= maxSize;
        if (width <= 0 || height <= 0 || (scale == 1f && rotation == 0 && smallEnough)) {
            File copy = new File(dir, base + (dot > 0 ? name.substring(dot) : ".jpg"));
            copy(new FileInputStream(original), new FileOutputStream(copy));
            return copy;
        }

        BitmapFactory.Options sampled = new BitmapFactory.Options();
        sampled.inSampleSize = 1;
        while (sampled.inSampleSize * 2 <= 1f / scale) {
            sampled.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(original, sampled);
        if (bitmap == null) {
            throw new IOException("Can't decode " + original);
        }
        Matrix matrix = new Matrix();
        float factor = width * scale / bitmap.getWidth();
        matrix.postScale(factor, factor);
        matrix.postRotate(rotation);
        Bitmap sized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        while (true) {
            bytes.reset();
            sized.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            if (maxSize <= 0 || bytes.size() <= maxSize) {
                break;
            }
            if (quality > 10) {
                quality -= 10;
            } else if (sized.getWidth() > 64 && sized.getHeight() > 64) {
                sized = Bitmap.createScaledBitmap(sized, sized.getWidth() * 3 / 4, sized.getHeight() * 3 / 4, true);
            } else {
                break;
            }
        }
        File out = new File(dir, base + ".jpg");
        OutputStream os = new FileOutputStream(out);
        try {
            bytes.writeTo(os);
        } finally {
            os.close();
        }
        return out;
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static int rotationOf(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
