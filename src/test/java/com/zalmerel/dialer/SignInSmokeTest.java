package com.zalmerel.dialer;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.goldlite.dialer.R;
import com.component.CkslibraryEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInSmokeTest {
    @Test
    public void signsIn() throws Exception {
        TestApp.saveProfile();
        Main main = TestApp.startMain();
        TestApp.signIn();
        TestApp.await(() -> "Registered".equals(((TextView) main.findViewById(R.id.dialerState)).getText().toString()));
        assertEquals(CkslibraryEnum.ERegistered, DialerManager.state);
    }
}
