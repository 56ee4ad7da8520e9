package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegistUserActivityTest extends AppTest {

    @Test
    public void loginOpensTheWebSession() {
        RegistUserActivity regist = Robolectric.buildActivity(RegistUserActivity.class).setup().get();
        ((EditText) regist.findViewById(R.id.id_input_et)).setText("prof1");
        ((EditText) regist.findViewById(R.id.password_input_et)).setText("pass1234");
        regist.findViewById(R.id.login_btn).performClick();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && regist.getString(R.string.success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        Intent next = shadowOf(regist).getNextStartedActivity();
        assertEquals(SitinWebViewActivity.class.getName(), next.getComponent().getClassName());
    }
}
