/*
 * Drives the licence purchase screen under Robolectric, with a local LicenseServer and a billing
 * client whose next flow answer each test sets. Each test opens a fresh activity, acts through
 * click or answerSignIn, and idles the main looper so posted work runs before the assertions.
 * Results that wait on the server thread are polled with await or awaitDialog.
 */
package mic.app.gastosdiarios.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import licenseserver.LicenseServer;
import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.server.RequestLicense;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityLicensePurchaseTest {

    private static final String EMAIL = "ana@example.com";
    /**
     * The same file name PurchaseManager uses; mode 0 is MODE_PRIVATE.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("purchase", 0);
    private ActivityLicensePurchase activity;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // The port comes from the license_server string, so RequestLicense reaches this server,
        // which answers every request with result false.
        server = LicenseServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.license_server)).getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void open() {
        activity = Robolectric.buildActivity(ActivityLicensePurchase.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void answerSignIn(int resultCode, String email) {
        // Answers the sign-in the click started; a null email sends no data intent, which
        // simulates a failed sign-in.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, resultCode, email == null ? null : new Intent().putExtra(
                "googleSignInAccount", GoogleSignInAccount.fromAccount(new Account(email, "com.google"))));
        shadowOf(getMainLooper()).idle();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 100 times with 50 ms sleeps, about five seconds, idling the looper so
        // callbacks posted from background threads run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Dialog awaitDialog(int viewId) throws InterruptedException {
        // Lets a test wait for a dialog that opens only after background work finishes.
        await(() -> ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Purchased shows the message and hides the bottom card and purchase button; not purchased is
     * the reverse.
     */
    private void assertShown(boolean purchased) {
        assertEquals(purchased ? View.VISIBLE : View.GONE, activity.findViewById(R.id.textMessagePurchased).getVisibility());
        assertEquals(purchased ? View.GONE : View.VISIBLE, activity.findViewById(R.id.cardViewBottom).getVisibility());
        assertEquals(purchased ? View.GONE : View.VISIBLE, activity.findViewById(R.id.buttonPurchase).getVisibility());
    }

    @Test
    public void opensUnlicensed() {
        open();
        assertShown(false);
    }

    @Test
    public void opensLicensedWithTheOrderIdInTheThemeColours() {
        // commit writes synchronously, so the activity reads these values when it starts.
        preferences.edit().putBoolean("license", true).putString("order_id", "GPA.7").commit();
        open();
        assertShown(true);
        TextView orderId = activity.findViewById(R.id.textOrderId);
        assertEquals("GPA.7", orderId.getText().toString());
        // R.color.text is the colour Theme.setTextView applies.
        assertEquals(activity.getColor(R.color.text), orderId.getCurrentTextColor());
    }

    @Test
    public void newUserSignsInThenTheUnpaidStoreCancels() {
        open();
        click(R.id.buttonPurchase);
        answerSignIn(Activity.RESULT_OK, EMAIL);
        assertEquals(EMAIL, preferences.getString("user_email", ""));
        // By default a billing flow answers USER_CANCELED, for which the test expects the
        // message_purchase_01 toast.
        assertEquals(activity.getString(R.string.message_purchase_01), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidPurchaseStoresTheLicenceAndThanks() throws Exception {
        // Set before the click, since the billing client resets its answer to USER_CANCELED after
        // every flow.
        BillingClient.setNextFlowResponse(BillingResponseCode.OK);
        open();
        click(R.id.buttonPurchase);
        answerSignIn(Activity.RESULT_OK, EMAIL);
        Dialog thanks = awaitDialog(R.id.textEmail);
        assertEquals(EMAIL, text(thanks, R.id.textEmail));
        assertTrue(preferences.getBoolean("license", false));
        assertTrue(preferences.getBoolean("in_app_license", false));
        assertTrue(preferences.getBoolean("buy_license_once", false));
        assertEquals("1", preferences.getString("store", ""));
        // getAll tells a stored false from a missing key, which getBoolean with a false default
        // would hide; the server refuses every insert.
        assertEquals(false, preferences.getAll().get("saved_on_server"));
        String orderId = preferences.getString("order_id", "");
        // Order numbers come from a static counter shared across tests, so only the GPA. prefix is
        // fixed.
        assertTrue(orderId.startsWith("GPA."));
        assertShown(true);
        assertEquals(orderId, ((TextView) activity.findViewById(R.id.textOrderId)).getText().toString());
        thanks.findViewById(R.id.buttonClose).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownedLicenceIsRestoredAndOtherAnswersShowTheirCode() {
        // With an email already stored, the test answers no sign-in before the purchase result.
        preferences.edit().putString("user_email", EMAIL).commit();
        BillingClient.setNextFlowResponse(BillingResponseCode.ITEM_ALREADY_OWNED);
        open();
        click(R.id.buttonPurchase);
        assertTrue(preferences.getBoolean("license", false));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(activity.getString(R.string.promo_bought_01), text(ShadowDialog.getLatestDialog(), R.id.textLine1));

        BillingClient.setNextFlowResponse(BillingResponseCode.ERROR);
        open();
        click(R.id.buttonPurchase);
        // ERROR is 6 and BillingResult prints as responseCode: 6, so the dialog shows the raw
        // result text.
        assertEquals("responseCode: 6", text(ShadowDialog.getLatestDialog(), R.id.textLine2));
    }

    @Test
    public void restoreFindsNoLicenceAndLinksTheArticle() throws Exception {
        open();
        click(R.id.buttonGoogle);
        answerSignIn(Activity.RESULT_OK, EMAIL);
        Dialog notFound = awaitDialog(R.id.textOpenArticle);
        assertTrue(text(notFound, R.id.textLine1).endsWith("\n" + EMAIL));
        assertEquals(activity.getString(R.string.message_for_version) + "3", text(notFound, R.id.textLine2));

        notFound.findViewById(R.id.textOpenArticle).performClick();
        assertEquals("https://example.com/license-register-v3/?lang=en",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // second tap is expected to fall back to the message_attention_35 toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        notFound.findViewById(R.id.textOpenArticle).performClick();
        assertEquals(activity.getString(R.string.message_attention_35), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledOrFailedSignInShowsAToast() {
        open();
        click(R.id.buttonGoogle);
        answerSignIn(Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED is 0, which appears in the expected text.
        assertEquals("onActivityResult() -> resultCode: 0", ShadowToast.getTextOfLatestToast());
        click(R.id.buttonGoogle);
        answerSignIn(Activity.RESULT_OK, null);
        assertEquals("onActivityResult(): 8: ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerAnswersFalseWithItsError() throws Exception {
        server.stop(0);
        // An array holder, because the lambda may only capture an effectively final variable.
        String[] answer = new String[1];
        new RequestLicense(RuntimeEnvironment.getApplication()).search(EMAIL, (found, message) -> answer[0] = found + ": " + message);
        await(() -> answer[0] != null);
        // The refused connection goes through RequestLicense's catch branch, and the full answer
        // is the assertion message so another error stays visible.
        assertTrue(answer[0], answer[0].startsWith("false: Connection refused"));
    }

    @Test
    public void backLeavesWithTheAnimations() {
        open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.bottom_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void fifthTapOnTheSealReachesConsume() {
        open();
        BooleanSupplier consumed = () -> ShadowLog.getLogsForTag("LICENSE_PURCHASE").stream()
                .anyMatch(log -> log.msg.equals("consumePurchaseOnGooglePlay()"));
        // Checked before every tap, so taps one to four must not reach the consume step and only
        // the fifth may.
        for (int tap = 1; tap <= 5; tap++) {
            assertFalse(consumed.getAsBoolean());
            click(R.id.imageSeal);
        }
        assertTrue(consumed.getAsBoolean());
    }
}
