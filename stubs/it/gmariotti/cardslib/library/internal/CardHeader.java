/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), which no registry serves: a small
 * working replacement written from this app's callers, with only the members they call.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A card's header: its title or its own inner layout, and an optional extra button. */
public class CardHeader extends BaseCard {

    public interface OnClickCardHeaderOtherButtonListener {
        void onButtonItemClick(Card card, View view);
    }

    private boolean mOtherButtonVisible;
    private int mOtherButtonDrawable;
    private OnClickCardHeaderOtherButtonListener mOtherButtonClickListener;

    public CardHeader(Context context) {
        this(context, 0);
    }

    public CardHeader(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public void setOtherButtonVisible(boolean visible) {
        mOtherButtonVisible = visible;
    }

    public boolean isOtherButtonVisible() {
        return mOtherButtonVisible;
    }

    public void setOtherButtonDrawable(int drawable) {
        mOtherButtonDrawable = drawable;
    }

    public int getOtherButtonDrawable() {
        return mOtherButtonDrawable;
    }

    public void setOtherButtonClickListener(OnClickCardHeaderOtherButtonListener listener) {
        mOtherButtonClickListener = listener;
    }

    public OnClickCardHeaderOtherButtonListener getOtherButtonClickListener() {
        return mOtherButtonClickListener;
    }

    /**
     * Sets the title only when the whole inner view is a TextView; cardslib instead finds its
     * title TextView by id inside the header layout.
     */
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view instanceof TextView && mTitle != null) {
            ((TextView) view).setText(mTitle);
        }
    }
}
