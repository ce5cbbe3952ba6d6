package md.fest.maps.location;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.i;
import com.google.android.gms.common.api.j;
import com.google.android.gms.location.f;
import com.google.android.gms.location.g;

/**
 * Callback for the location settings check. Status 0 runs onSuccess, status 6 launches the
 * resolution, and any other status is ignored.
 */
public final class UserLocator$1 implements j {

    final UserLocator locator;
    final Runnable onSuccess;
    final Activity activity;

    public UserLocator$1(final UserLocator locator, final Runnable onSuccess, final Activity activity) {
        this.locator = locator;
        this.onSuccess = onSuccess;
        this.activity = activity;
    }

    @Override
    public final void a(final i locResult) {
        final f settingsResult = (f) locResult;
        final Status status = settingsResult.a;
        final g state = settingsResult.b;

        new StringBuilder().append("requestLocationSetting: CALLBACK | ").append(String.valueOf(status.g));

        switch (status.g) {
            case 0:
                if (onSuccess != null) {
                    onSuccess.run();
                }
                break;

            case 6:
                // resolution required: let the user change the location settings
                try {
                    if (status.i != null) {
                        // The result returns to the activity's onActivityResult with request code
                        // 9001. The activity must be non-null on this path.
                        activity.startIntentSenderForResult(status.i.getIntentSender(), 9001, null, 0, 0, 0);
                    }
                } catch (IntentSender.SendIntentException ignored) {}
                break;

            default:
                break;
        }
    }

}
