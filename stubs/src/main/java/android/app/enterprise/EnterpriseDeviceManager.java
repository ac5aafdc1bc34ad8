/*
 * Stand-in for the vendor device-policy manager ("enterprise_policy" system service), which this
 * host lacks: it hands out the restriction policy it was made with. A device with no policy
 * service answers null to getSystemService, which leaves every capture allowed.
 */
package android.app.enterprise;

public class EnterpriseDeviceManager {
    private final RestrictionPolicy restrictionPolicy;

    public EnterpriseDeviceManager(RestrictionPolicy restrictionPolicy) {
        this.restrictionPolicy = restrictionPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }
}
