/*
 * Collects the user's first name, last name and phone, plus up to three emergency contact phones,
 * for the distress screen. On create it sets the font, wires the toolbar and fills the fields from
 * app preferences. The submit handler checks the required fields in order and toasts about the
 * first empty one. Once all are filled, it saves all six values under the keys Trouble2Activity
 * reads, opens that screen and finishes. Only the first contact is required; contacts 2 and 3 may
 * be saved empty.
 */
package com.dalritro.yokneam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.links.UrlRouter;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class TroubleActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used as the context for preferences and for starting the next screen.
     * Nothing here may use it before onCreate runs.
     */
    public static TroubleActivity instance;

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The font interceptor must be initialised before setContentView so the form inflates with
        // the default Hebrew font.
        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(
            new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        ));
        ViewPump.init(builder.build());
        setContentView(R.layout.activity_trouble);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        View mCustomView = getLayoutInflater().inflate(R.layout.top_bar2, null);
        toolbar.addView(mCustomView);
        final TextView mTitleTextView = mCustomView.findViewById(R.id.title);
        mTitleTextView.setText("לחצן מצוקה");
        // The back button is looked up inside the inflated top bar. Both it and the title close
        // the form without saving.
        final View btnBack= mCustomView.findViewById(R.id.back);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnNext = findViewById(R.id.submit);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read at click time, so edits made after onCreate are what get
                // validated and saved.
                EditText fNameET = findViewById(R.id.etFName);
                EditText lNameET = findViewById(R.id.etLName);
                EditText phoneET = findViewById(R.id.etPhone);
                EditText etContactPhone1 = findViewById(R.id.etContactPhone1);
                EditText etContactPhone2 = findViewById(R.id.etContactPhone2);
                EditText etContactPhone3 = findViewById(R.id.etContactPhone3);

                String fname = fNameET.getText().toString();
                String lname = lNameET.getText().toString();
                String phone = phoneET.getText().toString();

                String contactPhone1 = etContactPhone1.getText().toString();
                String contactPhone2 = etContactPhone2.getText().toString();
                String contactPhone3 = etContactPhone3.getText().toString();

                // The order is first name, last name, own phone, then first contact. Only length
                // zero is rejected, so a field holding only spaces passes. With every field empty,
                // only the first-name toast appears.
                if (fname.length() == 0) {
                    Toast.makeText(getApplicationContext(), "אנא מלא את שמך הפרטי", Toast.LENGTH_SHORT).show();
                } else if (lname.length() == 0) {
                    Toast.makeText(getApplicationContext(), "אנא מלא את שם משפחתך", Toast.LENGTH_SHORT).show();
                } else if (phone.length() == 0) {
                    Toast.makeText(getApplicationContext(), "אנא הזן מספר טלפון נייד שלך", Toast.LENGTH_SHORT).show();
                } else if (contactPhone1.length() == 0) {
                    Toast.makeText(getApplicationContext(), "אנא הזן מספר טלפון נייד עבור איש קשר אחד לפחות", Toast.LENGTH_SHORT).show();
                } else {
                    SharedPreferences settings = UrlRouter.getAppPreferences(TroubleActivity.instance);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("fname", fname);
                    editor.putString("lname", lname);
                    editor.putString("phone", phone);
                    editor.putString("etContactPhone1", contactPhone1);
                    editor.putString("etContactPhone2", contactPhone2);
                    editor.putString("etContactPhone3", contactPhone3);
                    // commit writes to storage synchronously and returns whether it succeeded;
                    // that result is not checked here.
                    editor.commit();
                    Intent data = new Intent(getApplicationContext(), Trouble2Activity.class);
                    // The form finishes after starting the distress screen, so Back there does not
                    // return here. Trouble2Activity's second toolbar button reopens it instead.
                    TroubleActivity.instance.startActivity(data);
                    finish();
                }
            }
        });
        // Prefills every field from the same keys that the submit handler saves under. A key never
        // saved yields an empty field.
        SharedPreferences settings = UrlRouter.getAppPreferences(TroubleActivity.instance);



        EditText fNameET = findViewById(R.id.etFName);
        EditText lNameET = findViewById(R.id.etLName);
        EditText phoneET = findViewById(R.id.etPhone);
        EditText etContactPhone1 = findViewById(R.id.etContactPhone1);
        EditText etContactPhone2 = findViewById(R.id.etContactPhone2);
        EditText etContactPhone3 = findViewById(R.id.etContactPhone3);

        fNameET.setText(settings.getString("fname", ""));
        lNameET.setText(settings.getString("lname", ""));
        phoneET.setText(settings.getString("phone", ""));
        etContactPhone1.setText(settings.getString("etContactPhone1", ""));
        etContactPhone2.setText(settings.getString("etContactPhone2", ""));
        etContactPhone3.setText(settings.getString("etContactPhone3", ""));
    }
}
