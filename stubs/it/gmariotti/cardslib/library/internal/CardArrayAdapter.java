/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), which no registry serves: a small
 * working replacement written from this app's callers, with only the members they call.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import it.gmariotti.cardslib.library.view.CardView;

/** Shows each card of the caller's list (kept, not copied) in a CardView, for a CardListView. */
public class CardArrayAdapter extends ArrayAdapter<Card> {

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    /**
     * Ignores convertView, building a new CardView per row; cardslib reuses recycled row views.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardView view = new CardView(getContext());
        view.setCard(getItem(position));
        return view;
    }
}
