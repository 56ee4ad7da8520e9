package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvinex.attendance.ucheckplussisulmanager.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroActivityTest extends AppTest {

    @Test
    public void bluetoothOnAndPermissionsGrantedOpenSettingsWithAutoLogin() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(ProfSettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("AUTO_LOGIN", false));
        assertTrue(intro.isFinishing());
    }
}
