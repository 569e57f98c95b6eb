package com.dordaren.msmconectado.hacer;

import com.dordaren.msmconectado.R;

/**
 * Tells the user that no account has the given e-mail, with the same way back as
 * GraciasRecuperoPass.
 */
public class ErrorRecuperoPass extends GraciasRecuperoPass {

	@Override
	protected int getMessage() {
		return R.string.recupero_pass_error;
	}
}
