/*
 * Empty click handler for the close button of the dialog that asks the user to turn on location
 * services.
 */
package com.dalritro.yokneam;

import android.content.DialogInterface;

public final class NoLocationDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int id) {
    }
}
