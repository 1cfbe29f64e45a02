/*
 * Downloads an image in the background, stores it as a file in an image folder under a working
 * directory, and shows it in an ImageView held through a WeakReference, so the view can be
 * collected while the task runs. onPreExecute may show a placeholder icon. doInBackground reads
 * the cached file or fetches the address in params[0] and saves it under the name in params[1].
 * onPostExecute then sets the decoded bitmap. An optional listener is told when image work starts
 * and when its result is delivered.
 */
package com.evrinix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import com.evrinix.quizitalia.InterfaceClosedThread;
import com.evrinix.quizitalia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AsyncImageRetrieve extends AsyncTask<String, Void, Bitmap> {

    private String url;
    /**
     * Null when no view was given; then images are only saved to the cache and never decoded.
     */
    private WeakReference<ImageView> imageViewReference = null;
    private File dirApp = Environment.getExternalStorageDirectory();
    private InterfaceClosedThread interfaceClosedThread = null;
    /**
     * Only the five-argument constructor changes this; otherwise the placeholder icon is always
     * shown before loading.
     */
    private Boolean visibleIcon = true;
    private boolean reduceBitmap=false;

    public AsyncImageRetrieve(InterfaceClosedThread interfaceClosedThread, ImageView icon, File dirLav, Boolean reduceBitmap) {
        if (icon != null)
            imageViewReference = new WeakReference<ImageView>(icon);
        this.dirApp = dirLav;
        // Creates only the image subfolder; mkdir makes no missing parents and leaves an existing
        // folder as is.
        File directory = new File(dirLav + "/image/");
        directory.mkdir();
        this.interfaceClosedThread = interfaceClosedThread;
        this.reduceBitmap=reduceBitmap;
    }

    public AsyncImageRetrieve(InterfaceClosedThread interfaceClosedThread, ImageView icon, File dirLav, Boolean visibleIcon, Boolean reduceBitmap) {
        if (icon != null)
            imageViewReference = new WeakReference<ImageView>(icon);
        this.dirApp = dirLav;
        File directory = new File(dirLav + "/image/");
        directory.mkdir();
        this.interfaceClosedThread = interfaceClosedThread;
        this.visibleIcon = visibleIcon;
        this.reduceBitmap=reduceBitmap;
    }

    /** The address of an image that the data names: the value itself when it is a full address
     * starting with "http", else the value under this prefix. */
    public static String imageUrl(String prefix, String value) {
        // For example, prefix "img/" and value "cat.png" give "img/cat.png".
        return value.startsWith("http") ? value : prefix + value;
    }

    /**
     * The cache file is checked first, so a name already present is never downloaded again,
     * whatever address is passed.
     */
    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        if (interfaceClosedThread != null)
            interfaceClosedThread.addImageThread();
        url = params[0];
        // get image from url
        if (!dirApp.exists() || !dirApp.isDirectory())
            dirApp.mkdir();

        // check image in cache
        String uri = dirApp + "/image/" + params[1];
        // For example, name "cat.png" gives the file cat.png inside the image folder.
        File image_file = new File(uri);
        // A failed download deletes its partly written file, so a later call downloads it again.
        if (!image_file.exists()) {
            // This is not in cache; retrieve from store
            try {
                URL url = new URL(this.url);
                URLConnection connection = url.openConnection();
                InputStream is = connection.getInputStream();
                FileOutputStream fos = new FileOutputStream(image_file);
                int bufferLength;
                // Copies the response in chunks of up to 50000 bytes; read returns -1 at end of
                // stream, which ends the loop.
                byte[] buffer = new byte[50000];
                while ((bufferLength = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, bufferLength);
                }
                fos.close();
                is.close();
                if (imageViewReference != null) {
                    // inSampleSize 2 halves each side, so an 800x600 image decodes to 400x300, a
                    // quarter of the memory.
                    if(reduceBitmap) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        bitmap = BitmapFactory.decodeFile(dirApp + "/image/" + params[1], options);
                    } else
                        bitmap = BitmapFactory.decodeFile(dirApp + "/image/" + params[1]);
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                image_file.delete();
            }
        } else {
            // An empty name is skipped, so the task returns null.
            if (!params[1].isEmpty()) {
                // image is coming from cache directory
                if (imageViewReference != null) {
                    // A file that cannot be read or is too large to decode leaves bitmap null, so
                    // the view keeps its current image.
                    try {
                        FileInputStream is = new FileInputStream(image_file);
                        if(reduceBitmap){
                            BitmapFactory.Options options=new BitmapFactory.Options();
                            options.inSampleSize=2;
                            bitmap= BitmapFactory.decodeStream(is,null,options);
                        } else
                            bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (IOException ex) {
                    } catch (OutOfMemoryError ex) {
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Runs on the UI thread; the listener call here pairs with the one at the start of
     * doInBackground.
     */
    @Override
    protected void onPostExecute(Bitmap result) {
        if (interfaceClosedThread != null)
            interfaceClosedThread.removeImageThread();
        // A null result, a cancelled task or a view already collected leaves the view unchanged.
        if (isCancelled())
            result = null;
        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (result != null) {
                    imageView.setImageBitmap(result);
                    imageView.invalidate();
                }
            }
        }
    }

    /**
     * Runs on the UI thread before the background work starts.
     */
    @Override
    protected void onPreExecute() {
        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (visibleIcon)
                    imageView.setImageResource(R.drawable.icon);
            }
        }
    }
}
