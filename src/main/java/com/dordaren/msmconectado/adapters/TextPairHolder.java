/*
 * Groups two package-private TextView references, primary and secondary.
 */
package com.dordaren.msmconectado.adapters;

import android.widget.TextView;

class TextPairHolder {
	TextView primary;
	TextView secondary;
}
