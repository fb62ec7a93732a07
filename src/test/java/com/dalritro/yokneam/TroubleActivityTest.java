/*
 * Drives the distress profile form under Robolectric. Each test builds an activity after
 * Host.start() and types into its EditTexts. It clicks the back or submit button and then checks
 * the latest toast, the values read back through UrlRouter.getAppPreferences, and which activity
 * was started or finished.
 */
package com.dalritro.yokneam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;

import app.links.UrlRouter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the distress profile form. */
@RunWith(RobolectricTestRunner.class)
public class TroubleActivityTest {

    TroubleActivity activity;

    /**
     * Host.start() runs before any activity is built. setup() takes the activity through its
     * create, start and resume steps, so its views exist and can be found by id.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(TroubleActivity.class).setup().get();
    }

    EditText field(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void fieldsAreFilledFromTheStoredProfileAndBackCloses() {
        // The profile is committed first and a new activity is built after it, so the text its
        // fields show can only come from the stored values; the activity from setUp was created
        // before these values existed.
        UrlRouter.getAppPreferences(activity).edit().putString("lname", "לוי").putString("etContactPhone3", "0533333333").commit();
        activity = Robolectric.buildActivity(TroubleActivity.class).setup().get();
        assertEquals("לוי", field(R.id.etLName).getText().toString());
        assertEquals("0533333333", field(R.id.etContactPhone3).getText().toString());
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFirstEmptyRequiredFieldGetsItsToast() {
        // Each click must stop at the first required field that is still empty. Field i gets "x"
        // only after its toast is checked, so on the third pass the first and last names are
        // filled and the phone toast is expected.
        int[] required = {R.id.etFName, R.id.etLName, R.id.etPhone, R.id.etContactPhone1};
        String[] toasts = {"אנא מלא את שמך הפרטי", "אנא מלא את שם משפחתך", "אנא הזן מספר טלפון נייד שלך",
                "אנא הזן מספר טלפון נייד עבור איש קשר אחד לפחות"};
        for (int i = 0; i < required.length; i++) {
            activity.findViewById(R.id.submit).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            field(required[i]).setText("x");
        }
        // All four submits above failed, so none of them may have started another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFullFormIsSavedAndOpensTheAlertScreen() {
        field(R.id.etFName).setText("דנה");
        field(R.id.etLName).setText("לוי");
        field(R.id.etPhone).setText("0501234567");
        field(R.id.etContactPhone1).setText("0521111111");
        activity.findViewById(R.id.submit).performClick();
        SharedPreferences stored = UrlRouter.getAppPreferences(activity);
        // The expected text ends in a space because etContactPhone2 was never typed and reads back
        // as an empty string. A missing key would add the word null instead.
        assertEquals("דנה לוי 0501234567 0521111111 ", stored.getString("fname", null) + " " + stored.getString("lname", null)
                + " " + stored.getString("phone", null) + " " + stored.getString("etContactPhone1", null) + " " + stored.getString("etContactPhone2", null));
        // A full form both starts Trouble2Activity and finishes the form, so going back from the
        // alert screen doesn't land on the form again.
        assertEquals(Trouble2Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
