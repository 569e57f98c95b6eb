/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), which no registry serves: a small
 * working replacement written from this app's callers, with only the members they call.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

import java.util.List;

/** The same as CardArrayAdapter, for a CardGridView. */
public class CardGridArrayAdapter extends CardArrayAdapter {

    public CardGridArrayAdapter(Context context, List<Card> cards) {
        super(context, cards);
    }
}
