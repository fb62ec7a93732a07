/*
 * Empty click handler for the OK button of the dialog that Trouble2Activity shows when the SMS was
 * not sent.
 */
package com.dalritro.yokneam;

import android.content.DialogInterface;

public final class FailureDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int id) {
    }
}
