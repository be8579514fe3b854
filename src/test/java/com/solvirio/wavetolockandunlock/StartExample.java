/*
 * Builds the home screen with Robolectric's full setup, as a launcher start would, and prints the
 * status text and the class of the first service that start queued, or none. It asserts nothing,
 * and as it does not extend AppTest, AppPreferences is not reset before it runs.
 */
package com.solvirio.wavetolockandunlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.solvirio.wavetolockandunlock.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints what the home screen shows. Not part of the plain
 * test run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) activity.findViewById(R.id.tv_status_service);
        System.out.println("Home screen: " + status.getText());
        Application app = RuntimeEnvironment.getApplication();
        // Null when the launch started no service.
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("Started service: "
                + (service == null ? "none" : service.getComponent().getClassName()));
    }
}
