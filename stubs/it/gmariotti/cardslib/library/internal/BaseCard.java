/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), which no registry serves: a small
 * working replacement written from this app's callers, with only the members they call.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** What a card and its header share: a context, an inner layout and a title. */
public abstract class BaseCard {

    protected final Context mContext;
    protected final int mInnerLayout;
    protected String mTitle;

    protected BaseCard(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Fills the views of the inflated inner layout. */
    public abstract void setupInnerViewElements(ViewGroup parent, View view);
}
