package com.galtaza.canvaslayers.example;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Starts the example Screen under Robolectric, Android's host here: mvn test -Dtest=StartScreen1 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen1 {
    @Test
    public void start() {
        Robolectric.buildActivity(Screen1.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
