/*
 * Click handler that replaces the alert button's handler on devices without telephony. It shows a
 * long toast saying that SMS cannot be sent from this device and the distress button is inactive.
 * It uses Trouble2Activity.instance as its context.
 */
package com.dalritro.yokneam;

import android.view.View;
import android.widget.Toast;

public final class NoSmsClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        CharSequence text = "לא ניתן לשלוח SMS ממכשיר זה, ולכן לחצן המצוקה אינו פעיל";
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(Trouble2Activity.instance, text, duration);
        toast.show();
    }
}
