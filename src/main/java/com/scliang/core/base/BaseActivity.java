/*
 * Builds the content view in code: a vertical LinearLayout holding a white Toolbar, a divider and
 * a FrameLayout (root_container) that takes the remaining height. setContentView(int) is
 * redirected into that container, so subclasses keep the toolbar. startFragment launches a new
 * BaseActivity whose Intent carries a fragment class name and arguments, and onCreate instantiates
 * and adds that fragment on first creation only. A connectivity receiver, registered in onCreate
 * and unregistered in onDestroy, tracks loss and return of the network and drives the two refresh
 * hooks.
 */
package com.scliang.core.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import cn.yl.beijing.xijingip.R;

import java.util.Map;

import unnamed.ApiCall;
import unnamed.ApiCallback;
import unnamed.BaseFragment;
import unnamed.BuildEnv;
import unnamed.DownloadHelper;

/**
 * Activity base: a toolbar over its own root container. Started through startFragment, it hosts the fragment named
 * in its Intent and lets that fragment fill the root container.
 */
public class BaseActivity<P> extends AppCompatActivity {
    public enum ToolbarType { TOP, HIDE }

    private Toolbar toolbar;
    private View toolbarDivider;
    private FrameLayout rootContainer;
    /**
     * True from a loss of network until it comes back; seeded in onCreate, so a return is reported
     * only after a loss seen here.
     */
    private boolean networkLost;

    /**
     * Only a change from lost to connected reaches the hooks; further connected broadcasts are
     * ignored while networkLost is false.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!hasConnectedNetwork()) {
                networkLost = true;
            } else if (networkLost) {
                networkLost = false;
                // -1 when the broadcast carries no network type.
                int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                if (checkRefreshAfterNetworkConnected(type)) {
                    onRefreshAfterNetworkConnected(type);
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so the hook can set window flags first.
        fullWindow();
        setStatusBarColor(giveStatusBarColor());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(Color.WHITE);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        toolbarDivider = new View(this);
        toolbarDivider.setBackgroundColor(0xFFE5E5E5);
        // The divider is 1 pixel high, not 1 dp.
        root.addView(toolbarDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        rootContainer = new FrameLayout(this);
        rootContainer.setId(R.id.root_container);
        // Height 0 with weight 1 makes the container fill whatever the toolbar and divider leave.
        root.addView(rootContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Goes to AppCompatActivity directly, because this class's setContentView(int) only fills
        // rootContainer.
        super.setContentView(root);
        // Until this runs getSupportActionBar returns null, and setToolbarTitle and
        // setToolbarNaviVisible rely on it.
        setSupportActionBar(toolbar);

        String fragmentClass = getIntent().getStringExtra("FragmentClass");
        // Skipped on recreation because the fragment manager restores the fragment itself; adding
        // it again would stack a second copy.
        if (fragmentClass != null && savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), fragmentClass);
            // The arguments are null when startFragment(Class) was used.
            fragment.setArguments(getIntent().getBundleExtra("FragmentArgs"));
            // commitNow attaches the fragment before onCreate returns, so onBackPressed can
            // already find it by container id.
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, fragment).commitNow();
        }

        // Seeded before registering, so the first broadcast after registering, with the network
        // already up, does not count as a return.
        networkLost = !hasConnectedNetwork();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate; leaving it out would keep the activity
        // referenced by the receiver.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the extras of the Intent that started the activity, or null when it has none.
        onResume(getIntent().getExtras());
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPause(getIntent().getExtras());
    }

    public void onResume(Bundle arguments) {
    }

    public void onPause(Bundle arguments) {
    }

    @Override
    public void setContentView(int layoutResID) {
        // Earlier content is cleared first, so repeated calls replace the layout rather than stack
        // layouts.
        rootContainer.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, rootContainer, true);
    }

    /**
     * The activity's whole content: the toolbar and the container the page fills.
     */
    public ViewGroup getRootContainer() {
        // The container's parent is the vertical LinearLayout built in onCreate.
        return (ViewGroup) rootContainer.getParent();
    }

    // Window ---------------------------------------------------------------------------------------

    /**
     * Hook run first in onCreate, for activities that lay out under the system bars.
     */
    public void fullWindow() {
    }

    /**
     * The status bar colour set in onCreate.
     */
    public int giveStatusBarColor() {
        return BaseApplication.getInstance().getStatusBarColor();
    }

    public void setStatusBarColor(int color) {
        Window window = getWindow();
        if (window != null) {
            window.setStatusBarColor(color);
        }
    }

    public boolean hasNavigationBar() {
        Resources res = getResources();
        // Looks up the platform resource by name. An id of 0 means the device lacks it, and the
        // answer is then false.
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    /**
     * Phones keep the navigation bar at the bottom in portrait only; tablets always do.
     */
    public boolean isNavigationBarBottom() {
        Configuration config = getResources().getConfiguration();
        // Example: a phone 411dp wide held in landscape gives false; any device of 600dp or more
        // gives true.
        return config.smallestScreenWidthDp >= 600 || config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public int getNavigationBarHeight(int orientation) {
        Resources res = getResources();
        int id = res.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT
                ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
        // 0 when the platform has no such dimen.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    // Toolbar --------------------------------------------------------------------------------------

    public void setToolbarType(ToolbarType type) {
        // HIDE uses GONE, so the container also takes the toolbar's height.
        toolbar.setVisibility(type == ToolbarType.TOP ? View.VISIBLE : View.GONE);
        toolbarDivider.setVisibility(type == ToolbarType.TOP ? View.VISIBLE : View.GONE);
    }

    public void setToolbarDividerVisible(boolean visible) {
        // Keeps the divider hidden while the toolbar is hidden, whatever visible says.
        toolbarDivider.setVisibility(visible && toolbar.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    public void setToolbarTitle(CharSequence title) {
        // Through the action bar, so that the window title applied after onCreate does not replace it.
        getSupportActionBar().setTitle(title);
    }

    public void setToolbarNaviVisible(boolean visible) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like Back, so the hosted fragment still gets the first say.
        onBackPressed();
        return true;
    }

    // Fragments and dialogs ------------------------------------------------------------------------

    public void startFragment(Class<? extends Fragment> fragmentClass) {
        startFragment(fragmentClass, null);
    }

    public void startFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        // Always opens BaseActivity itself, not the caller's class, so a subclass's overrides do
        // not carry over to the new page.
        Intent intent = new Intent(this, BaseActivity.class);
        intent.putExtra("FragmentClass", fragmentClass.getName());
        intent.putExtra("FragmentArgs", args);
        startActivity(intent);
    }

    /**
     * Shows a fragment as a dialog from the bottom of the screen.
     */
    public void showPushDialog(Fragment fragment) {
        PushDialog dialog = new PushDialog();
        // The content is kept only in a field, not in arguments. After the dialog is recreated the
        // field is null, and onCreateView then dismisses it.
        dialog.content = fragment;
        dialog.show(getSupportFragmentManager(), "PushDialog");
    }

    public static class PushDialog extends DialogFragment {
        private Fragment content;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setId(R.id.push_dialog_content);
            if (content == null) {
                dismiss();
            } else if (savedInstanceState == null) {
                // On recreation the child fragment manager restores the child itself, so the child
                // is added only on first creation.
                getChildFragmentManager().beginTransaction().add(R.id.push_dialog_content, content).commit();
            }
            return frame;
        }

        @Override
        public void onStart() {
            super.onStart();
            // getDialog is null when the fragment is shown embedded rather than as a dialog.
            Window window = getDialog() == null ? null : getDialog().getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                // Full width and height of its content, anchored to the bottom edge.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    public void showConfirmDialog(CharSequence message, String confirm, String cancel,
                                  DialogInterface.OnClickListener confirmListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(confirm, confirmListener);
        if (cancel != null) {
            // With no cancel text only the confirm button shows. A null listener on the cancel
            // button just closes the dialog.
            builder.setNegativeButton(cancel, null);
        }
        builder.show();
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Back asks the hosted fragment first; it keeps the activity when it handled back itself.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_container);
        // A fragment that is not a BaseFragment, or no fragment, leaves Back to the activity.
        if (fragment instanceof BaseFragment && ((BaseFragment<?>) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    // Requests and events --------------------------------------------------------------------------

    public <T> ApiCall<T> request(Class<?> api, String method, Map<String, String> params, ApiCallback<T> callback) {
        ApiCall<T> call = DownloadHelper.getInstance().createCall(this, api, method, params);
        // The call is enqueued before it is returned to the caller.
        call.enqueue(callback);
        return call;
    }

    public void sendLocalBroadcast(String action, Bundle args) {
        BaseApplication.getInstance().sendEvent(action, args);
    }

    public void onReceiveLocalBroadcastReceiver(String action, Bundle args) {
    }

    public void analysisEvent(String event) {
        BuildEnv.log("Analysis", event);
    }

    // Network --------------------------------------------------------------------------------------

    public boolean hasConnectedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Asked when the network comes back; true lets onRefreshAfterNetworkConnected run.
     */
    public boolean checkRefreshAfterNetworkConnected(int networkType) {
        // Off by default, so a subclass must override this for onRefreshAfterNetworkConnected to
        // run.
        return false;
    }

    public void onRefreshAfterNetworkConnected(int networkType) {
    }
}
