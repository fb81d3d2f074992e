/*
 * Asks the PackageManager whether a separate licence package is installed and, if so, which
 * version name it carries.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Functions {

    // The old licence app, sold apart from this one.
    private static final String PACKAGE_LICENSE = "mic.app.gastosdiarios.license";

    private final PackageManager packageManager;

    public Functions(Context context) {
        this.packageManager = context.getPackageManager();
    }

    public boolean existPackageLicence() {
        return getPackageLicence() != null;
    }

    public boolean licenseVersion(String version) {
        PackageInfo info = getPackageLicence();
        // False when the package is absent; a null version throws only once the package is found.
        return info != null && version.equals(info.versionName);
    }

    private PackageInfo getPackageLicence() {
        try {
            // Flags 0 asks for basic package data only, and a missing package is mapped to null.
            return packageManager.getPackageInfo(PACKAGE_LICENSE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
