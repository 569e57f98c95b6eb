/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), which no registry serves: a small
 * working replacement written from this app's callers, with only the members they call.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.gmariotti.cardslib.library.internal.BaseCard;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

/**
 * Shows one card: its header (inner layout or title, and the extra button), then its thumbnail
 * beside its inner layout. Clicks go to the card's listeners.
 */
public class CardView extends LinearLayout {

    private Card mCard;

    public CardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(final Card card) {
        mCard = card;
        // Rebuilds all children on every call, unlike cardslib's CardView, which can refill its
        // existing views when a row is recycled.
        removeAllViews();
        final CardHeader header = card.getCardHeader();
        if (header != null) {
            LinearLayout headerRow = new LinearLayout(getContext());
            headerRow.addView(inner(header), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (header.isOtherButtonVisible()) {
                ImageButton other = new ImageButton(getContext());
                other.setImageResource(header.getOtherButtonDrawable());
                other.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (header.getOtherButtonClickListener() != null) {
                            header.getOtherButtonClickListener().onButtonItemClick(card, v);
                        }
                    }
                });
                headerRow.addView(other);
            }
            addView(headerRow);
        }
        LinearLayout body = new LinearLayout(getContext());
        CardThumbnail thumbnail = card.getCardThumbnail();
        if (thumbnail != null) {
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            body.addView(image);
            thumbnail.setupInnerViewElements(body, image);
            listen(image, card, Card.CLICK_LISTENER_THUMBNAIL_VIEW);
        }
        View content = inner(card);
        body.addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        listen(content, card, Card.CLICK_LISTENER_CONTENT_VIEW);
        addView(body);
        listen(this, card, Card.CLICK_LISTENER_ALL_VIEW);
        // Set last, this replaces the CLICK_LISTENER_ALL_VIEW listener on this view, while the
        // partial listeners on the image and content stay; cardslib uses partial listeners only
        // when the card has no general listener.
        if (card.getOnClickListener() != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    card.getOnClickListener().onClick(card, v);
                }
            });
        }
    }

    /** Inflates the part's inner layout (a plain text view when it has none) and lets it fill it. */
    private View inner(BaseCard part) {
        View view = part.getInnerLayout() != 0
                ? LayoutInflater.from(getContext()).inflate(part.getInnerLayout(), this, false)
                : new TextView(getContext());
        part.setupInnerViewElements(this, view);
        return view;
    }

    private void listen(View view, final Card card, int area) {
        final Card.OnCardClickListener listener = card.getPartialOnClickListener(area);
        if (listener != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(card, v);
                }
            });
        }
    }
}
