package app.support;

import android.net.Uri;
import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.albatross.vpn.MainActivity;

public final class PageWebViewClient extends WebViewClient
{
    public final MainActivity activity;

    public PageWebViewClient(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url)
    {
        MainActivity owner = activity;
        owner.pageReady = true;
        String pending = owner.pendingView;
        // A page requested before loading finished is shown once, with the start flag its intent
        // carried (as handleIntent passes it when the page is ready); pendingView is cleared first.
        // Non-lowercase letters are stripped, so "Rules-1" becomes "ules".
        if (pending == null) return;
        String cleanPage = pending.replaceAll("[^a-z]", "");
        boolean start = owner.pendingStart;
        owner.pendingView = null;
        owner.showPage(cleanPage, start, 0);
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
        long now = SystemClock.elapsedRealtime();
        // a second crash within ten seconds closes the activity instead of recreating it
        boolean recentCrash = MainActivity.lastRenderCrash != 0L && now - MainActivity.lastRenderCrash < 10000L;
        // The time is stored on every crash, so each crash is measured from the previous one.
        MainActivity.lastRenderCrash = now;
        MainActivity owner = activity;
        owner.pageReady = false;
        // An activity that is already finishing or destroyed is left alone.
        if (!owner.isFinishing() && !owner.isDestroyed()) {
            if (!recentCrash && owner.started) {
                owner.recreate();
            } else {
                owner.finish();
            }
        }
        // Returning true marks the crash as handled, so WebView does not kill the app process.
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        return MainActivity.openExternally(activity, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // This String form is the one WebView calls before API 24; both forms go through
        // openExternalLink.
        return MainActivity.openExternally(activity, Uri.parse(url));
    }
}
