/*
 * Keeps purchase and licence state in a private preferences file named purchase, with each setter
 * writing one key. Setters use apply, which writes in the background but updates the in-memory
 * copy at once, so a following getter already sees the new value.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PurchaseManager {

    private final SharedPreferences preferences;

    public PurchaseManager(Context context) {
        this.preferences = context.getSharedPreferences("purchase", Context.MODE_PRIVATE);
    }

    /**
     * Both string getters return an empty string when nothing was stored, so an unset value and
     * one set to empty look the same.
     */
    public String getUserEmail() {
        return preferences.getString("user_email", "");
    }

    public void setUserEmail(String email) {
        preferences.edit().putString("user_email", email).apply();
    }

    public String getOrderId() {
        return preferences.getString("order_id", "");
    }

    public void setOrderId(String orderId) {
        preferences.edit().putString("order_id", orderId).apply();
    }

    public boolean isLicensed() {
        return preferences.getBoolean("license", false);
    }

    public void setLicense(boolean value) {
        preferences.edit().putBoolean("license", value).apply();
    }

    /**
     * in_app_license, buy_license_once, store and saved_on_server have setters only; this class
     * never reads them.
     */
    public void setInAppLicense(boolean value) {
        preferences.edit().putBoolean("in_app_license", value).apply();
    }

    public void setBuyLicenseOnce(boolean value) {
        preferences.edit().putBoolean("buy_license_once", value).apply();
    }

    public void setStore(String store) {
        preferences.edit().putString("store", store).apply();
    }

    public void setSavedOnServer(boolean value) {
        preferences.edit().putBoolean("saved_on_server", value).apply();
    }
}
