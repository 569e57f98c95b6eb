/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), which no registry serves: a small
 * working replacement written from this app's callers, with only the members they call.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** A card: an optional header, an optional thumbnail and an inner layout, with click listeners. */
public class Card extends BaseCard {

    /** Partial click area: the whole card. */
    public static final int CLICK_LISTENER_ALL_VIEW = 0;
    /** Partial click area: the thumbnail. */
    public static final int CLICK_LISTENER_THUMBNAIL_VIEW = 1;
    /** Partial click area: the inner content. */
    public static final int CLICK_LISTENER_CONTENT_VIEW = 10;

    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    private CardHeader mCardHeader;
    private CardThumbnail mCardThumbnail;
    private OnCardClickListener mOnClickListener;
    private final Map<Integer, OnCardClickListener> mPartialListeners = new HashMap<Integer, OnCardClickListener>();

    public Card(Context context) {
        this(context, 0);
    }

    public Card(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public void addCardHeader(CardHeader header) {
        mCardHeader = header;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    public void addCardThumbnail(CardThumbnail thumbnail) {
        mCardThumbnail = thumbnail;
    }

    public CardThumbnail getCardThumbnail() {
        return mCardThumbnail;
    }

    public void setOnClickListener(OnCardClickListener listener) {
        mOnClickListener = listener;
    }

    public OnCardClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void addPartialOnClickListener(int area, OnCardClickListener listener) {
        mPartialListeners.put(area, listener);
    }

    public OnCardClickListener getPartialOnClickListener(int area) {
        return mPartialListeners.get(area);
    }

    /** Without an inner layout of its own the card shows its title, if any. */
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        if (view instanceof TextView && mTitle != null) {
            ((TextView) view).setText(mTitle);
        }
    }
}
