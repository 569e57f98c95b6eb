package com.dordaren.msmconectado;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcercaDeActivityTest {

    @Test
    public void showsTheInstalledVersionName() {
        AcercaDeActivity activity = Robolectric.buildActivity(AcercaDeActivity.class).setup().get();

        assertEquals("1.0", ((TextView) activity.findViewById(R.id.version_number)).getText().toString());
    }
}
