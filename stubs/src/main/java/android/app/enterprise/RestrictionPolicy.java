/*
 * Stand-in for the vendor device-policy restrictions: whether the administrator allows screen
 * capture.
 */
package android.app.enterprise;

public class RestrictionPolicy {
    private final boolean screenCaptureAllowed;

    public RestrictionPolicy(boolean screenCaptureAllowed) {
        this.screenCaptureAllowed = screenCaptureAllowed;
    }

    /** showMsg asks the device to tell the user when capture is refused; this host shows nothing. */
    public boolean isScreenCaptureEnabled(boolean showMsg) {
        return screenCaptureAllowed;
    }
}
