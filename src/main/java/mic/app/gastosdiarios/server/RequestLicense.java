/*
 * Sends licence lookups and registrations as separate background threads and hands each answer
 * back on the main thread through a Listener. search and insert only choose the action name and
 * the field pairs, while request builds the form, posts it, reads the JSON reply and turns any
 * failure into a false result.
 */
package mic.app.gastosdiarios.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import mic.app.gastosdiarios.R;

/**
 * The app's client of its licence server: each request is a form-encoded POST to the address
 * that the string setting license_server gives, answered with {"result": …, "message": …}.
 */
public class RequestLicense {

    public interface Listener {
        void onResult(boolean result, String message);
    }

    private final String url;
    /**
     * Bound to the main looper, so every listener call, success or failure, runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RequestLicense(Context context) {
        this.url = context.getString(R.string.license_server);
    }

    public void search(String email, Listener listener) {
        request("search", listener, "email", email);
    }

    public void insert(String email, String orderId, String token, Listener listener) {
        request("insert", listener, "email", email, "order_id", orderId, "token", token);
    }

    /**
     * fields holds name and value in turn, so its length must be even; an odd count throws inside
     * the try and reaches the listener as false.
     */
    private void request(String action, Listener listener, String... fields) {
        new Thread(() -> {
            try {
                StringBuilder form = new StringBuilder();
                for (int i = 0; i < fields.length; i += 2) {
                    // Only values are encoded, so a value x&y is sent as x%26y and cannot split
                    // the form.
                    form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                            .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
                }
                // The action is appended to the configured address with nothing between them, so
                // that address must already end where the action name belongs.
                HttpURLConnection connection = (HttpURLConnection) new URL(url + action).openConnection();
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
                try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                    JSONObject answer = new JSONObject(in.useDelimiter("\\A").next());
                    boolean result = answer.getBoolean("result");
                    String message = answer.optString("message");
                    handler.post(() -> listener.onResult(result, message));
                }
            } catch (Exception e) {
                // A missing result key, malformed JSON or a refused connection all end here as
                // false with the exception's message, which may be null.
                handler.post(() -> listener.onResult(false, e.getMessage()));
            }
        }).start();
    }
}
