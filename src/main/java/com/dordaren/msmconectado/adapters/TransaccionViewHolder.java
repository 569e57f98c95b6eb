/*
 * Caches the five TextViews of one transaction row between getView calls.
 */
package com.dordaren.msmconectado.adapters;

import android.widget.TextView;

class TransaccionViewHolder {
	TextView matricula, monto, numeroControl, descripcion, operaciones;
}
