/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), which no registry serves: a small
 * working replacement written from this app's callers, with only the members they call.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * A card's picture: a drawable resource or an image URL. With external usage the subclass fills
 * the ImageView itself, overriding setupInnerViewElements, so the flag needs no keeping.
 */
public class CardThumbnail {

    protected final Context mContext;
    private int mDrawableResource;
    private String mUrlResource;

    public CardThumbnail(Context context) {
        mContext = context;
    }

    public void setDrawableResource(int drawableResource) {
        mDrawableResource = drawableResource;
    }

    public void setUrlResource(String urlResource) {
        mUrlResource = urlResource;
    }

    public String getUrlResource() {
        return mUrlResource;
    }

    public void setExternalUsage(boolean externalUsage) {
    }

    /** Shows the picture in the given ImageView; the image library loads a URL in the background. */
    public void setupInnerViewElements(ViewGroup parent, View imageView) {
        ImageView image = (ImageView) imageView;
        if (mUrlResource != null) {
            // Loads URLs through Universal Image Loader, initialised with defaults on first use;
            // cardslib downloads and caches thumbnails with its own task.
            ImageLoader loader = ImageLoader.getInstance();
            if (!loader.isInited()) {
                loader.init(ImageLoaderConfiguration.createDefault(mContext.getApplicationContext()));
            }
            loader.displayImage(mUrlResource, image);
        } else if (mDrawableResource != 0) {
            image.setImageResource(mDrawableResource);
        }
    }
}
