package com.solvirio.wavetolockandunlock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.solvirio.wavetolockandunlock.services.FeatureService;
import com.solvirio.wavetolockandunlock.ui.activities.DeviceAdminActivity;
import com.solvirio.wavetolockandunlock.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_status_service)).getText().toString();
    }

    @Test
    public void homeScreenShowsStateStartsServiceAndAsksForAdmin() {
        MainActivity activity = launch();

        assertEquals(activity.getString(R.string.state_enable), status(activity));
        assertEquals(R.drawable.service_state_enable, shadowOf(
                activity.findViewById(R.id.vi_status_service).getBackground()).getCreatedFromResId());
        assertEquals(FeatureService.class.getName(), nextStartedService().getComponent().getClassName());
        assertEquals(DeviceAdminActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
