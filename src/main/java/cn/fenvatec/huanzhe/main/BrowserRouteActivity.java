/*
 * Receives a launch intent whose data URI uses scheme yl and host thuanzhe, starts the matching
 * screen, then closes itself without showing any content. onCreate hides the root view and routes
 * the starting intent. onNewIntent stores the new intent and routes it the same way. routeIntent
 * rejects an intent that lacks data, scheme or host, and compares the path against four values. It
 * forwards to WelcomeActivity, or, for push paths that carry a target id and when SP allows push
 * routing, to MainActivity with PushType and PushTargetId extras. Every path through routeIntent
 * ends in closeActivity.
 */
package cn.fenvatec.huanzhe.main;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.fenvatec.huanzhe.base.SP;

import com.scliang.core.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HuanzheApi;
import unnamed.BuildEnv;

public final class BrowserRouteActivity extends BaseActivity<HuanzheApi> {

    /**
     * The four paths are checked in separate if blocks. Since the paths differ, at most one block
     * runs, and an unknown path starts nothing before the final close.
     */
    public final void routeIntent(Intent intent) {
        if (intent == null) {
            closeActivity();
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            closeActivity();
            return;
        }

        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            closeActivity();
            return;
        }

        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            closeActivity();
            return;
        }

        // The path may be null. The equals calls are written constant-first, so a null path simply
        // matches nothing.
        String path = uri.getPath();

        // Extras are only used by the /push/sys fallback below.
        Bundle extras = intent.getExtras();

        if ("yl".equals(scheme) && "thuanzhe".equals(host) &&
                "/welcome".equals(path)) {
            Intent newIntent = new Intent(this, WelcomeActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
        }

        if ("yl".equals(scheme) && "thuanzhe".equals(host) &&
                "/push/default".equals(path)) {
            Intent newIntent = new Intent(this, WelcomeActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
        }

        if ("yl".equals(scheme) && "thuanzhe".equals(host) &&
                "/push/im".equals(path)) {
            String targetId = uri.getQueryParameter("targetId");
            if (TextUtils.isEmpty(targetId)) {
                Intent newIntent = new Intent(this, WelcomeActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newIntent);
            } else {
                // When SP refuses push routing, nothing is started and the router only logs and
                // closes.
                if (SP.getInstance().canRoutePush()) {
                    Intent newIntent = new Intent(this, MainActivity.class);
                    newIntent.putExtra("PushType", "IM");
                    newIntent.putExtra("PushTargetId", targetId);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(newIntent);
                }
            }
            BuildEnv.log("BrowserRouteActivity", "Push TargetId: " + targetId);
        }

        if ("yl".equals(scheme) && "thuanzhe".equals(host) &&
                "/push/sys".equals(path)) {
            String targetId = uri.getQueryParameter("targetId");
            String pushData = uri.getQueryParameter("pushData");
            // With no targetId in the URI, the id is taken from the options extra, a JSON string
            // such as {"rc":{"fromUserId":"u1"}}, which yields u1. A missing rc object, an empty
            // fromUserId or unparsable JSON leave targetId empty, so control falls through to
            // WelcomeActivity.
            if (TextUtils.isEmpty(targetId) && extras != null) {
                try {
                    String options = extras.getString("options", "{}");
                    JSONObject jsOptions = new JSONObject(options);
                    JSONObject jsRc = jsOptions.optJSONObject("rc");
                    if (jsRc != null) {
                        String fromUserId = jsRc.optString("fromUserId", "");
                        if (!TextUtils.isEmpty(fromUserId)) {
                            targetId = fromUserId;
                        }
                    }
                } catch (JSONException ignored) {
                }
            }

            if (TextUtils.isEmpty(targetId)) {
                Intent newIntent = new Intent(this, WelcomeActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newIntent);
            } else {
                if (SP.getInstance().canRoutePush()) {
                    Intent newIntent = new Intent(this, MainActivity.class);
                    newIntent.putExtra("PushType", "SYS");
                    newIntent.putExtra("PushTargetId", targetId);
                    // PushData is attached only when present, so MainActivity sees no extra rather
                    // than an empty one.
                    if (!TextUtils.isEmpty(pushData)) {
                        newIntent.putExtra("PushData", pushData);
                    }
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(newIntent);
                }
            }
            BuildEnv.log("BrowserRouteActivity", "Push TargetId: " + targetId);
        }

        closeActivity();
    }

    /**
     * finish followed by overridePendingTransition(0, 0) removes the closing animation, so the
     * router never flashes on screen.
     */
    public final void closeActivity() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The router has no visible content: the status bar is made transparent and the root
        // container is hidden before routing.
        setStatusBarColor(Color.TRANSPARENT);
        View rootContainer = getRootContainer();
        if (rootContainer != null) {
            rootContainer.setVisibility(View.GONE);
        }

        routeIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent just routed.
        setIntent(intent);
        routeIntent(intent);
    }
}
