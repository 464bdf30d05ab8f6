package com.evtezo.beijingpems.view;

import android.app.Activity;
import android.widget.ImageView;

import com.lzy.imagepicker.loader.ImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The image picker's loader, through Picasso: an image file shown resized to width x height.
 */
public class PicassoImageLoader implements ImageLoader {

    /** Picasso 2.5.2 cannot empty its whole memory cache, so the files shown are kept to invalidate them. */
    private final Set<File> shown = new HashSet<>();
    private Picasso picasso;

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        File file = new File(path);
        picasso = Picasso.with(activity);
        shown.add(file);
        picasso.load(file).resize(width, height).centerInside().into(imageView);
    }

    /** Drops the cached bitmaps of the files this loader has shown (Picasso's invalidate(File)). */
    @Override
    public void clearMemoryCache() {
        if (picasso != null) {
            for (File file : shown) {
                picasso.invalidate(file);
            }
        }
        shown.clear();
    }
}
