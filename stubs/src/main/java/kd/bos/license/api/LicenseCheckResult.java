/* Stand-in of the host platform's LicenseCheckResult, written from what this project calls. */
package kd.bos.license.api;

public class LicenseCheckResult {

    private final boolean hasLicense;

    public LicenseCheckResult(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }
}
