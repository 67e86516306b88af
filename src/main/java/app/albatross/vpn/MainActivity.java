/*
 * Hosts the app page in a WebView with a JavaScript bridge and routes launch intents into it. On a
 * fresh launch, onCreate builds the view, starts background start-up work and orders the prompts
 * so the notification request waits until VPN consent is settled. handleIntent connects only for
 * intents aimed at the Open alias or carrying the stored card key, and hands a requested view to
 * the page once it is ready. Lifecycle methods keep currentActivity and VpnHelpers.mainStarted in
 * step with the activity.
 */
package app.albatross.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.support.AppHolder;
import app.support.AppUtils;
import app.support.BackDispatcher;
import app.support.BackInvokedCallback;
import app.support.BackgroundJob;
import app.support.DeviceHelpers;
import app.support.DialogChoiceListener;
import app.support.DialogClickListener;
import app.support.DispatchTask;
import app.support.InsetsListener;
import app.support.JsResultRetry;
import app.support.MainActivityTask;
import app.support.MobileAction;
import app.support.MoveToBackCallback;
import app.support.NotificationFactory;
import app.support.PageWebViewClient;
import app.support.VpnHelpers;
import app.support.ServerInfo;
import app.support.WebBridge;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/** Hosts the app's WebView page. */
public final class MainActivity extends Activity {

    public static long lastRenderCrash;
    /**
     * Set in onResume and cleared in onPause only while it still points here, so another instance
     * that resumed first is not wiped; the weak reference does not keep a finished activity alive.
     */
    public static WeakReference<MainActivity> currentActivity = new WeakReference<>(null);

    public WebView webView;

    /** Origin of the packaged app page; all other navigation leaves the app. */
    public String allowedOrigin;
    /**
     * True on televisions, where the WebView takes focus and the battery prompt is skipped.
     */
    public boolean useFocus;
    /**
     * Gates showing a queued view in handleIntent; while false the view stays in pendingView.
     */
    public boolean pageReady;
    public boolean started;
    public String pendingView;
    public boolean pendingStart;

    /** Opens links outside the app page externally; returns false for the app's own origin. */
    public static boolean openExternally(MainActivity activity, Uri uri) {
        // The check is a plain prefix match on the full URI string; with no origin set, every link
        // leaves the app.
        if (activity.allowedOrigin != null && uri.toString().startsWith(activity.allowedOrigin)) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {}
        // Returns true even when no app could open the link, since the failure is swallowed.
        return true;
    }

    /** Per-installation key that outside connect requests must carry. */
    public static synchronized String getCardKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app", MODE_PRIVATE);
        String key = prefs.getString("card_key", null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            prefs.edit().putString("card_key", key).apply();
        }
        return key;
    }

    public static Intent openIntent(Context context) {
        // Targets the <package>.Open component, which handleIntent treats as a direct open.
        return new Intent().setClassName(context, context.getPackageName() + ".Open")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public final void onStop() {
        started = false;
        // Records when the app was left and runs dispatch task 3 on its own thread so onStop does
        // not wait for it.
        AppUtils.lastCheck = System.currentTimeMillis();
        new Thread(new DispatchTask(3, getApplicationContext())).start();
        // Uses the same lock as onStart, so mainStarted and the selectedTier check change
        // together.
        synchronized (VpnHelpers.class) {
            VpnHelpers.mainStarted = false;
            if (VpnHelpers.selectedTier != null) {
                VpnHelpers.applyTierComponents(this);
            }
        }
        super.onStop();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useFocus = AppUtils.isTelevision(this);
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.parseColor("#EFECE6"));
        webView = new WebView(this);
        webView.setBackgroundColor(0);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        // WebViews older than Chrome 80 draw with a software layer.
        int chromeMajor = 0;
        String userAgent = settings.getUserAgentString();
        int chromeAt = userAgent == null ? -1 : userAgent.indexOf("Chrome/");
        if (chromeAt >= 0) {
            int end = chromeAt + 7;
            while (end < userAgent.length() && Character.isDigit(userAgent.charAt(end))) {
                chromeMajor = chromeMajor * 10 + (userAgent.charAt(end) - '0');
                end++;
            }
        }
        if (chromeMajor < 80) {
            webView.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebViewClient(new PageWebViewClient(this));

        // Page script reaches the native side through the AlbatrossNative object.
        webView.addJavascriptInterface(new WebBridge(this), "AlbatrossNative");
        container.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (useFocus) {
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            webView.requestFocus();
        }

        container.setOnApplyWindowInsetsListener(new InsetsListener(0));

        setContentView(container);

        // Start-up work off the UI thread.
        App app = (App) getApplication();
        new Thread(new BackgroundJob(this, app, 1)).start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackDispatcher.register(getOnBackInvokedDispatcher(), new BackInvokedCallback(this));
        }
        Intent intent = getIntent();
        // Prompts and intent handling run only on a fresh launch; a recreated activity skips them,
        // and later intents arrive through onNewIntent.
        if (savedInstanceState == null) {
            // VPN consent first; the notification prompt follows once it is settled.
            if (getSharedPreferences("app", MODE_PRIVATE).getBoolean("vpn_allowed", false)
                    || !promptVpnPermission())
                askNotificationPermission();
            handleIntent(intent);
        }
    }

    /** Asks once for notification permission on Android 13+. */
    public final void askNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        // The flag is written before the dialog shows, so the dialog appears at most once even if
        // dismissed; Not now only closes it.
        if (prefs.getBoolean("notifications_explained", false)) return;
        prefs.edit().putBoolean("notifications_explained", true).apply();
        new AlertDialog.Builder(this)
            .setTitle(R.string.notif_explain_title)
            .setMessage(R.string.notif_explain_body)
            .setPositiveButton(R.string.vpn_explain_ok, new DialogChoiceListener(this, 0))
            .setNegativeButton(R.string.not_now, null)
            .show();
    }

    /**
     * Shows a one-time explanation before the system VPN consent prompt.
     * Returns true when the explanation or the prompt was shown.
     */
    public final boolean promptVpnPermission() {
        Intent prompt = DeviceHelpers.prepareVpn(this);
        if (prompt == null) return false;
        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        // After the first time the explanation is skipped and the system prompt starts directly;
        // the flag is saved before the dialog, which cannot be cancelled.
        if (prefs.getBoolean("vpn_explained", false))
            return startVpnPrompt(prompt);
        prefs.edit().putBoolean("vpn_explained", true).apply();
        new AlertDialog.Builder(this)
            .setTitle(R.string.vpn_explain_title)
            .setMessage(R.string.vpn_explain_body)
            .setCancelable(false)
            .setPositiveButton(R.string.vpn_explain_ok, new DialogClickListener(this, prompt))
            .show();
        return true;
    }

    /** Starts the system VPN consent prompt. */
    public final boolean startVpnPrompt(Intent prompt) {
        try {
            // Request code 1 is the only one onActivityResult acts on.
            startActivityForResult(prompt, 1);
            return true;
        } catch (Exception ex) {
            // If no activity can show the prompt, the flagged state is cleared and a toast
            // explains it; when the flag was set, mobile action 0 runs on its own thread.
            boolean wasFlagged = AppHolder.flagged;
            AppHolder.flagged = false;
            Toast.makeText(this, R.string.vpn_no_prompt, Toast.LENGTH_LONG).show();
            if (wasFlagged) new Thread(new MobileAction(0)).start();
            return false;
        }
    }

    /** Handles the launch intent and every later one. */
    public final void handleIntent(Intent intent) {
        if (intent == null) return;
        ComponentName component = intent.getComponent();
        // A direct open needs an explicit component in this package whose class is exactly
        // <package>.Open; implicit intents never count.
        boolean directOpen = component != null &&
                getPackageName().equals(component.getPackageName()) &&
                (getPackageName() + ".Open").equals(component.getClassName());
        // Intents not aimed at the Open alias must carry this installation's
        // card key before they may connect.
        boolean explicitConnect;
        try {
            explicitConnect = intent.getBooleanExtra("connect", false);
            if (explicitConnect && !directOpen) {
                String key = intent.getStringExtra("key");
                String cardKey = getCardKey(this);
                Charset charset = StandardCharsets.UTF_8;
                // Keys are compared byte for byte in constant time with MessageDigest.isEqual; a
                // missing key turns the connect request off.
                explicitConnect = key != null
                        && MessageDigest.isEqual(key.getBytes(charset), cardKey.getBytes(charset));
            }
        } catch (RuntimeException malformed) {
            return;
        }
        if (explicitConnect) {
            ServerInfo state = TunnelService.currentStateOf(this);
            // Already active: do not connect again.
            if (!state.isActive() && DeviceHelpers.prepareVpn(this) == null) {
                TunnelService.startSafely(this,
                        new Intent("app.albatross.vpn.CONNECT").putExtra("last", true));
            }
        }
        if (directOpen) {
            // Opened from a What's new notification.
            if (intent.getBooleanExtra("whatsnew_tapped", false)) {
                AppUtils.dismissWhatsNew(this);
            }
            // Report a tapped notification action and close its notification.
            String reportUrl = intent.getStringExtra("count");
            if (reportUrl != null) {
                // Removing the extra keeps a re-handled intent from reporting the same tap twice;
                // a missing cancel id cancels notification 0.
                intent.removeExtra("count");
                int cancel = intent.getIntExtra("cancel", 0);
                getSystemService(NotificationManager.class).cancel(cancel);
                new Thread(new MainActivityTask(this, reportUrl, 0)).start();
            }
            String view = intent.getStringExtra("view");
            if (view != null) {
                pendingView = view;
                pendingStart = intent.getBooleanExtra("start", false);
                // If the page is not ready the view waits in pendingView; each new intent with a
                // view overwrites pendingStart.
                intent.removeExtra("view");
                if (pageReady && pendingView != null) {
                    // Only lowercase a to z survive before the name goes into script, so "map-1'X"
                    // becomes "map".
                    final String v = pendingView.replaceAll("[^a-z]", "");
                    final boolean s = pendingStart;
                    pendingView = null;
                    showPage(v, s, 0);
                }
            }
        }
    }

    public final void showPage(String view, boolean start, int attempt) {
        // The script yields false when the page lacks albatrossShow, and JsResultRetry gets the
        // attempt count with the same view and start values.
        webView.evaluateJavascript(
                "window.albatrossShow ? albatrossShow('" + view + "', " + start + ") : false",
                new JsResultRetry(attempt, this, view, start));
    }

    @Override
    public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 1) return; // only the VPN consent prompt
        // The stored consent follows the result each time the prompt returns.
        DeviceHelpers.setVpnAllowed(this, result == RESULT_OK);
        boolean wasFlagged = AppHolder.flagged;
        AppHolder.flagged = false;
        if (result == RESULT_OK) {
            // Only a flagged request starts TunnelService here, as a foreground service on API 26
            // and later; a denied flagged request shows a toast and runs mobile action 0.
            if (wasFlagged) {
                Intent intent = new Intent(this, TunnelService.class);
                if (Build.VERSION.SDK_INT >= 26) NotificationFactory.startForegroundService(this, intent);
                else startService(intent);
            }
        } else if (wasFlagged) {
            Toast.makeText(this, R.string.vpn_denied, Toast.LENGTH_LONG).show();
            new Thread(new MobileAction(0)).start();
        }
        // The notification prompt waits until the VPN prompt is answered.
        askNotificationPermission();
    }

    @Override
    public final void onBackPressed() {
        // The page decides whether it handles back; MoveToBackCallback receives its answer, which
        // is false when albatrossBack is absent.
        webView.evaluateJavascript("window.albatrossBack ? albatrossBack() : false",
                new MoveToBackCallback(this));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent before it is handled.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override public final void onResume() {
        super.onResume();
        currentActivity = new WeakReference<>(this);
        webView.onResume();
        webView.resumeTimers();
        // Ask once to ignore battery optimizations once the VPN is allowed; not on TV.
        if (!useFocus && getSharedPreferences("app", MODE_PRIVATE).getBoolean("vpn_allowed", false)) {
            PowerManager pm = getSystemService(PowerManager.class);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
                if (!prefs.getBoolean("asked_battery", false)) {
                    prefs.edit().putBoolean("asked_battery", true).apply();
                    try { startActivity(new Intent(android.provider.Settings
                            .ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {}
                }
            }
        }
    }

    @Override public final void onPause() {
        webView.onPause();
        webView.pauseTimers();
        if (currentActivity.get() == this) currentActivity = new WeakReference<>(null);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        started = true;
        synchronized (VpnHelpers.class) {
            // mainStarted is true while the activity is started. onStop sets it false under the
            // same lock.
            VpnHelpers.mainStarted = true;
        }
    }
}
