/*
 * Sells and restores a one-time in-app license through Google Play Billing, ties it to a Google
 * account email and records it on a server through RequestLicense. onCreate builds the themed
 * screen and shows or hides the purchase controls from PurchaseManager's stored license flag. It
 * also opens a BillingClient connection, and once that connection is ready the details of one
 * product are queried into productDetailsLicense. The purchase button signs in first when no email
 * is stored, then launches the billing flow; results return in onPurchasesUpdated, which
 * acknowledges purchased items and then stores and uploads the license. The restore button signs
 * in and searches the server by email, and the restorePurchase flag, set before sign-in, decides
 * which of the two paths the sign-in result takes.
 */
package mic.app.gastosdiarios.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.ImmutableList;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.dialogs.DialogLoading;
import mic.app.gastosdiarios.server.RequestLicense;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Registered as the BillingClient's listener when the client is built, so every billing-flow
 * result is delivered to onPurchasesUpdated.
 */
public class ActivityLicensePurchase extends AppCompatActivity implements PurchasesUpdatedListener {

    private static final String TAG = "LICENSE_PURCHASE";
    private DialogLoading dialogLoading;
    private CustomDialog customDialog;
    /**
     * Stays null until the product query succeeds; while it is null, startGooglePlayPurchase only
     * logs, so a purchase tap before the query answers does nothing.
     */
    private ProductDetails productDetailsLicense = null;
    private BillingClient billingClient;
    private TextView textOrderId;
    private CardView cardViewBottom;
    private PurchaseManager purchaseManager;
    /**
     * Loaded from PurchaseManager in onCreate and replaced after a successful sign-in;
     * startPurchase calls isEmpty on it, so it must not be null.
     */
    private String email;
    private Button buttonPurchase;
    /**
     * Set true only by a successful setup and cleared on disconnect; executeServiceRequest
     * rebuilds the connection whenever it is false.
     */
    private boolean isServiceConnected = false;
    /**
     * Chooses the sign-in result path: true from the Google restore button leads to a server
     * search, false from the purchase button leads to the billing flow.
     */
    private boolean restorePurchase = false;
    /**
     * Counts taps on the seal image for consumePurchase.
     */
    private int counter = 1;

    private final ActivityResultLauncher<Intent> requestSignInGoogle = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Closes the loading dialog opened by signInGoogle, whatever the result.
                hideDialogLoading();
                int intentResultCode = result.getResultCode();

                if (intentResultCode == Activity.RESULT_OK) {

                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());

                    try {
                        // getResult throws ApiException when sign-in failed, which is reported by
                        // the toast in the catch block.
                        GoogleSignInAccount account = task.getResult(ApiException.class);

                        if (account != null) {

                            // Saved in PurchaseManager so the next onCreate finds it, and in the
                            // field for the server requests and the thanks dialog.
                            purchaseManager.setUserEmail(account.getEmail());
                            this.email = account.getEmail();

                            if (this.restorePurchase) {
                                requestSearchLicense();
                            } else {
                                startGooglePlayPurchase();
                            }
                        } else {
                            showDialogMessageError(getString(R.string.message_empty_email));
                        }

                    } catch (ApiException e) {
                        Log.e(TAG, "onActivityResult(): " + e.getMessage());
                        Toast.makeText(this, "onActivityResult(): " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Any result other than RESULT_OK, such as the user backing out of the account
                    // picker, only shows the numeric code.
                    Toast.makeText(this, "onActivityResult() -> resultCode: " + intentResultCode, Toast.LENGTH_SHORT).show();
                }
            });

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the exit animation after the activity starts finishing.
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license_purchase);

        customDialog = new CustomDialog(this);
        purchaseManager = new PurchaseManager(this);
        Theme theme = new Theme(this, findViewById(android.R.id.content));

        this.email = purchaseManager.getUserEmail();
        theme.setCardView(R.id.cardViewTop);
        this.cardViewBottom = theme.setCardView(R.id.cardViewBottom);

        theme.setTextView(R.id.text13);
        theme.setTextView(R.id.text14);
        theme.setTextView(R.id.text15);
        theme.setTextView(R.id.text16);
        theme.setTextView(R.id.text17);
        theme.setTextView(R.id.text18);
        theme.setTextView(R.id.text19);
        theme.setTextView(R.id.text20);
        theme.setTextView(R.id.text21);
        theme.setTextView(R.id.text22);
        theme.setTextView(R.id.text23);

        this.textOrderId = theme.setTextView(R.id.textOrderId);

        this.buttonPurchase = findViewById(R.id.buttonPurchase);
        this.buttonPurchase.setOnClickListener(v -> this.startPurchase());

        // Taps on the seal image feed the tap counter in consumePurchase.
        findViewById(R.id.imageSeal).setOnClickListener(v -> this.consumePurchase());

        Button buttonGoogle = findViewById(R.id.buttonGoogle);
        Button buttonHuawei = findViewById(R.id.buttonHuawei);

        // The second store button is always hidden, so restoring goes only through Google sign-in.
        buttonHuawei.setVisibility(View.GONE);
        buttonGoogle.setOnClickListener(v -> {
            // Set before sign-in so the result callback searches the server for an existing
            // license instead of starting a purchase.
            this.restorePurchase = true;
            this.signInGoogle();
        });

        // Hides the purchase card and button immediately when a license is already stored locally.
        updateMessagePurchased(this.purchaseManager.isLicensed());

        // Connects at startup so product details are usually cached before the user taps purchase;
        // the query runs only after setup reports OK.
        startGooglePlayConnection(this::queryGooglePlayProducts);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        // Returns false for every key, including back after it has been routed to onBackPressed.
        return false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.i(TAG, "onPointerCaptureChanged()");
    }


    // Start Google Play

    private void queryGooglePlayProducts() {

        // Goes through executeServiceRequest, so a dropped connection is rebuilt before querying;
        // on a non-OK response or an empty list it only logs and productDetailsLicense stays null.
        Log.i(TAG, "queryGooglePlayProducts()");

        executeServiceRequest(() -> {
            billingClient.queryProductDetailsAsync(getQueryParams(),
                    (billingResult, productDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (!productDetailsList.isEmpty()) {

                                // The query asks for exactly one product, so index 0 is the
                                // license.
                                productDetailsLicense = productDetailsList.get(0);

                            } else {
                                Log.e(TAG, "queryGooglePlayProducts: productDetailsList is empty!");
                            }
                        } else {
                            Log.i(TAG, "Failed to access inventory: " + billingResult);
                        }
                    });
        });
    }

    private void startGooglePlayConnection(Runnable postAction) {

        // Builds a new BillingClient on every call, replacing the previous one, with this activity
        // as purchases listener; postAction runs only when setup returns OK, otherwise it is
        // dropped and isServiceConnected is left unchanged.
        Log.i(TAG, "startGooglePlayConnection()");

        // Utilizando el CallackListener.
        this.billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this).build();

        this.billingClient.startConnection(new BillingClientStateListener() {

            // Implemented BillingClientStateListener: To receive notification of
            // setup completion asynchronously

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
                // Note: Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                Log.i(TAG, "Try to restart the connection on the next request to Google Play" +
                        " by calling the startConnection() method.");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    Log.i(TAG, "BillingClient is ready.");
                    if (postAction != null) postAction.run();
                }
            }
        });

    }

    private void executeServiceRequest(Runnable runnable) {
        // Runs the request at once when connected; otherwise it defers it as the postAction of a
        // fresh connection, so it runs only if that setup succeeds.
        Log.i(TAG, "executeServiceRequest()");
        if (this.isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, try to reconnect
            startGooglePlayConnection(runnable);
        }
    }

    private QueryProductDetailsParams getQueryParams() {

        // A single one-time (INAPP) product, not a subscription.
        String productId = "daily_expenses_license";
        String productType = BillingClient.ProductType.INAPP;

        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build());

        return QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
    }

    private void startGooglePlayPurchase() {

        Log.i(TAG, "startGooglePlayPurchase()");

        // Needs the details cached by queryGooglePlayProducts; without them no billing UI is shown
        // and the user gets no message.
        if (productDetailsLicense != null) {
            billingGooglePlayFlow();
        } else {
            Log.i(TAG, "productDetailsLicense is null.");
        }
    }

    // You will be notified of the purchase result in onPurchasesUpdated().
    private void billingGooglePlayFlow() {

        Log.i(TAG, "billingGooglePlayFlow()");
        Log.i(TAG, "productDetailsLicense: " + productDetailsLicense);

        // Wraps the cached product details in a one-item list, so exactly one product is offered
        // in the Play purchase sheet.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetailsLicense)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        billingClient.launchBillingFlow(this, billingFlowParams);

    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {

        Log.i(TAG, "onPurchasesUpdated() -> Google Play");

        // hideDialogLoading tolerates a null dialog, since no loading dialog may have been shown
        // before this callback.
        hideDialogLoading();

        int responseCode = result.getResponseCode();

        switch (responseCode) {

            case BillingClient.BillingResponseCode.OK:
                this.handleGooglePlayPurchases(purchases);
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                // User pressed back or canceled a dialog
                Log.i(TAG, "User cancelled the purchase flow.");
                Toast.makeText(this, R.string.message_purchase_01, Toast.LENGTH_SHORT).show();
                break;

            // An owned item is treated as a restore: requestRestoreLicense grants the license
            // locally and shows the already-owner dialog, which finishes the activity.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                requestRestoreLicense();
                break;

            default:
                // Every other response code is shown in the error dialog as its raw number.
                Log.w(TAG, "responseCode: " + responseCode);
                showDialogMessageError("responseCode: " + responseCode);
                break;
        }
    }

    private void handleGooglePlayPurchases(List<Purchase> purchases) {

        // A null list is ignored; only PURCHASED items are handled, so pending purchases are
        // skipped here.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    // Each purchase is acknowledged first, and the license is stored and uploaded
                    // only when acknowledgement returns OK; a failed acknowledgement records
                    // nothing locally.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            billingResult -> {
                                if (billingResult.getResponseCode() == BillingClient
                                        .BillingResponseCode.OK) {

                                    Log.i(TAG, "Purchase successful! (" + purchase.getOrderId() + ")");

                                    requestInsertLicense(
                                            purchase.getOrderId(),
                                            purchase.getPurchaseToken()
                                    );
                                }
                            });
                }
            }
        }
    }

    private void consumePurchase() {
        // Counter starts at 1: taps one to four raise it to 5, the fifth tap calls
        // consumePurchaseOnGooglePlay, and jumping to 100 means later increments never reach 5
        // again, so it fires once per activity instance.
        if (this.counter == 5) {
            consumePurchaseOnGooglePlay();
            counter = 100;
        } else {
            this.counter++;
        }
    }

    private void consumePurchaseOnGooglePlay() {

        Log.i(TAG, "consumePurchaseOnGooglePlay()");
    }

    // Google Play.
    // ///////////////////////////////////////////////////////////////////////////////////////////


    // Comun.
    private void startPurchase() {

        // An empty email means no account is known yet, so sign-in runs first with restorePurchase
        // false and its callback continues into the purchase.
        Log.i(TAG, "startPurchase()");

        if (this.email.isEmpty()) {
            this.restorePurchase = false;
            this.signInGoogle();
        } else {
            startGooglePlayPurchase();
        }
    }

    private void requestSearchLicense() {

        // Shows the server loading dialog; when found, only the views are updated and the
        // already-owner dialog closes the activity; when not found, doSomething checks for a
        // separately installed license package.
        Log.i(TAG, "requestSearchLicense(): " + this.email);

        showDialogLoading();
        new RequestLicense(this).search(this.email, (found, message) -> {

            dialogLoading.dismiss();

            if (found) {
                updateMessagePurchased(true);
                showDialogAlreadyOwner();
            } else {
                doSomething(email);
            }
        });
    }

    private void requestInsertLicense(String orderId, String token) {

        // Local flags are saved before the server call, so the license holds even when the insert
        // fails; setSavedOnServer records whether it succeeded.
        Log.i(TAG, "requestInsertLicense()");
        this.purchaseManager.setLicense(true);
        this.purchaseManager.setInAppLicense(true);
        this.purchaseManager.setBuyLicenseOnce(true);
        this.purchaseManager.setOrderId(orderId);
        this.purchaseManager.setStore("1");

        showDialogLoading();
        new RequestLicense(this).insert(email, orderId, token, (inserted, message) -> {

            dialogLoading.dismiss();

            purchaseManager.setSavedOnServer(inserted);
            updateMessagePurchased(true);
            // The thanks dialog appears whether or not the insert succeeded, and closing it
            // finishes the activity.
            showDialogThanks();

        });
    }

    private void requestRestoreLicense() {

        // Grants the license locally without waiting for the server; the search result is only
        // logged.
        Log.i(TAG, "requestRestoreLicense()");
        this.purchaseManager.setInAppLicense(true);
        this.purchaseManager.setLicense(true);
        showDialogAlreadyOwner();

        new RequestLicense(this).search(email, (found, message) -> {

            Log.i(TAG, "found: " + found + ", message: " + message);

        });
    }

    private void signInGoogle() {

        Log.i(TAG, "signInWithGoogle()");
        // This loading dialog is closed by the sign-in result callback.
        dialogLoading = DialogLoading.initGoogle(this);
        dialogLoading.show(getSupportFragmentManager(), "");

        // requestEmail is needed because the callback reads account.getEmail() for the license
        // record.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
        this.requestSignInGoogle.launch(googleSignInClient.getSignInIntent());

    }

    private void doSomething(String email) {

        // Checks through Functions whether the license package is installed; if installed at one
        // of the listed versions, ActivityLicenseRegister opens, if installed at any other version
        // nothing happens, and if absent the not-found dialog is shown.
        Functions functions = new Functions(this);
        boolean findPackage = functions.existPackageLicence();

        if (findPackage) {

            if (functions.licenseVersion("1.6.23")
                    || functions.licenseVersion("1.6.24")
                    || functions.licenseVersion("1.6.25")
                    || functions.licenseVersion("1.6.26")
                    || functions.licenseVersion("1.6.27")
                    || functions.licenseVersion("1.6.28")) {

                startActivity(new Intent(this, ActivityLicenseRegister.class));
                overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);

            }

        } else {

            showDialogNotFound(email);
        }
    }

    private void updateMessagePurchased(boolean purchased) {

        // When purchased, the order id is shown only if a non-empty one is stored; otherwise it
        // stays in its layout state.
        TextView textView = findViewById(R.id.textMessagePurchased);

        if (purchased) {
            textView.setVisibility(View.VISIBLE);
            cardViewBottom.setVisibility(View.GONE);
            buttonPurchase.setVisibility(View.GONE);

            if (!purchaseManager.getOrderId().isEmpty()) {
                textOrderId.setVisibility(View.VISIBLE);
                textOrderId.setText(purchaseManager.getOrderId());
            }

        } else {
            textView.setVisibility(View.GONE);
            cardViewBottom.setVisibility(View.VISIBLE);
            buttonPurchase.setVisibility(View.VISIBLE);
        }
    }

    private void openArticle() {

        try {
            String language = getString(R.string.language);
            String website = getString(R.string.website);
            String url = "license-register-v3/";

            if (language.equals("spanish")) {
                url += "";
            } else {
                url += "?lang=en";
            }

            if (language.equals("portuguese")) {
                url = "license-register-v3/?lang=pt-br";
            }

            url = "https://" + website + "/" + url;
            Uri uri = Uri.parse(url);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    // Dialogs
    private void showDialogLoading() {
        // Replaces the dialogLoading reference, so later dismiss calls close only the most recent
        // loading dialog.
        dialogLoading = DialogLoading.initServer(this, this.email);
        dialogLoading.show(getSupportFragmentManager(), "");
    }

    private void hideDialogLoading() {
        // The null check covers billing callbacks that arrive before any loading dialog was
        // created.
        if (dialogLoading != null) dialogLoading.dismiss();
    }

    private void showDialogMessageError(String message) {
        this.customDialog.showDialog(
                R.string.message_error_try_again,
                message,
                R.layout.dialog_attention);
    }

    private void showDialogAlreadyOwner() {

        // Built 500 ms later on the main looper; it cannot be cancelled, so only the OK button
        // closes it, and closing it finishes the activity.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(() -> {

            Dialog dialog = customDialog.buildDialog(R.layout.dialog_information, false);
            dialog.setCancelable(false);
            dialog.setOnDismissListener(
                    dialogInterface -> this.finish());

            TextView textView1 = customDialog.setTextDialog(R.id.textLine1);
            TextView textView2 = customDialog.setTextDialog(R.id.textLine2);
            Button button = customDialog.setButtonDialog(R.id.buttonOk);

            textView1.setText(R.string.promo_bought_01);
            textView2.setText(R.string.promo_bought_02);
            button.setText(R.string.button_ok);
            button.setOnClickListener(v -> dialog.dismiss());

        }, 500);
    }

    private void showDialogThanks() {

        // Not cancelable; only the close button dismisses it, which finishes the activity.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_purchased, false);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(
                dialogInterface -> this.finish());

        TextView textView1 = customDialog.setTextDialog(R.id.text1);
        TextView textView2 = customDialog.setTextDialog(R.id.text2);
        TextView textView3 = customDialog.setTextDialog(R.id.textEmail);

        // Shows the account email the license was recorded under.
        textView3.setText(this.email);

        Button button = customDialog.setButtonDialog(R.id.buttonClose);
        button.setOnClickListener(v -> dialog.dismiss());
    }

    private void showDialogNotFound(String email) {

        String message1 = getString(R.string.message_not_found_email) + "\n" + email;
        // The version line is the localized prefix followed by "3".
        String message2 = getString(R.string.message_for_version) + "3";

        // Unlike the other result dialogs, dismissing this one leaves the activity open so the
        // user can still buy.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_not_found, false);
        dialog.setCancelable(false);

        TextView textView1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textView2 = customDialog.setTextDialog(R.id.textLine2);
        TextView textView3 = customDialog.setTextDialog(R.id.textLine3);
        TextView textViewOpenArticle = dialog.findViewById(R.id.textOpenArticle);
        Button button = customDialog.setButtonDialog(R.id.buttonOk);

        textView1.setText(message1);
        textView2.setText(message2);

        // Opens the help page built by openArticle.
        textViewOpenArticle.setOnClickListener(v -> this.openArticle());

        button.setText(R.string.button_ok);
        button.setOnClickListener(v -> dialog.dismiss());
    }
}
