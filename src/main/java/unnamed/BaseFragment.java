/*
 * Fragment base that splits view setup into createContentView and initView, and forwards toolbar
 * and navigation calls to the host activity when that host is a BaseActivity, doing nothing
 * otherwise. Lifecycle and permission callbacks are turned into narrower hooks (onFragmentResume,
 * onFragmentPause, onPermissionResult) for subclasses to override. Requests go through the
 * DownloadHelper singleton, while toasts, strings and events go through the BaseApplication
 * singleton, so those last three do not depend on the fragment being attached.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.scliang.core.base.BaseActivity;
import com.scliang.core.base.BaseApplication;

import java.util.Map;

/**
 * Fragment base. Toolbar calls act on the host BaseActivity; events come from the app's event bus.
 */
public class BaseFragment<P> extends Fragment {

    /**
     * Subclasses return their root view here; the default null leaves the fragment without a view,
     * and then onViewCreated, and so initView, is never called.
     */
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * Called once the content view exists.
     */
    public void initView(View view, Bundle savedInstanceState) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return createContentView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view, savedInstanceState);
    }

    /**
     * Null before the view is created or after it is destroyed, as well as when no child has the
     * id.
     */
    public View findView(int id) {
        View root = getView();
        return root == null ? null : root.findViewById(id);
    }

    /**
     * Null while detached or when the host is some other activity; every toolbar and navigation
     * helper checks this and silently does nothing then.
     */
    private BaseActivity<?> host() {
        FragmentActivity activity = getActivity();
        return activity instanceof BaseActivity ? (BaseActivity<?>) activity : null;
    }

    // Toolbar --------------------------------------------------------------------------------------

    public void showToolbar() {
        setToolbarType(BaseActivity.ToolbarType.TOP);
    }

    public void setToolbarType(BaseActivity.ToolbarType type) {
        if (host() != null) host().setToolbarType(type);
    }

    public void showToolbarNavi() {
        if (host() != null) host().setToolbarNaviVisible(true);
    }

    public void hideToolbarNavi() {
        if (host() != null) host().setToolbarNaviVisible(false);
    }

    public void setToolbarDividerVisible(boolean visible) {
        if (host() != null) host().setToolbarDividerVisible(visible);
    }

    public void setToolbarTitle(String title) {
        if (host() != null) host().setToolbarTitle(title);
    }

    public void setToolbarTitle(int titleId) {
        // The id is resolved through the application's resources, so this works even while the
        // fragment is detached.
        setToolbarTitle(getResString(titleId));
    }

    // Navigation -----------------------------------------------------------------------------------

    public void startFragment(Class<? extends Fragment> fragmentClass) {
        startFragment(fragmentClass, null);
    }

    public void startFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        if (host() != null) host().startFragment(fragmentClass, args);
    }

    public void finish() {
        FragmentActivity activity = getActivity();
        if (activity != null) activity.finish();
    }

    public void finishWithResult(Bundle result) {
        FragmentActivity activity = getActivity();
        // With a null result the activity finishes without a result being set here, so the caller
        // gets whatever was set earlier.
        if (activity != null && result != null) {
            activity.setResult(FragmentActivity.RESULT_OK, new Intent().putExtras(result));
        }
        finish();
    }

    /**
     * Asked by the host on back; true keeps the page.
     */
    public boolean onBackPressed() {
        // False lets the host go ahead with its own back handling.
        return false;
    }

    /**
     * Closes the push dialog this fragment is shown in.
     */
    public void close() {
        // Only a DialogFragment parent is dismissed; inside any other parent, or none, this does
        // nothing.
        Fragment parent = getParentFragment();
        if (parent instanceof DialogFragment) {
            ((DialogFragment) parent).dismiss();
        }
    }

    // Requests, events, messages -------------------------------------------------------------------

    public <T> ApiCall<T> request(Class<?> api, String method, Map<String, String> params, ApiCallback<T> callback) {
        // requireContext throws IllegalStateException if the fragment is not attached; the call is
        // already enqueued when it is returned.
        ApiCall<T> call = DownloadHelper.getInstance().createCall(requireContext(), api, method, params);
        call.enqueue(callback);
        return call;
    }

    public void sendEvent(String action, Bundle args) {
        BaseApplication.getInstance().sendEvent(action, args);
    }

    public void onReceiveEvent(String action, Bundle args) {
    }

    public void toast(String message) {
        Toast.makeText(BaseApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    public String getResString(int id) {
        return BaseApplication.getInstance().getString(id);
    }

    public void trackEvent(String event) {
        BuildEnv.log("Analysis", event);
    }

    // Lifecycle hooks ------------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
        // getArguments is null for a fragment created without arguments, so the hooks must accept
        // null.
        onFragmentResume(getArguments());
    }

    @Override
    public void onPause() {
        super.onPause();
        onFragmentPause(getArguments());
    }

    public void onFragmentResume(Bundle args) {
    }

    public void onFragmentPause(Bundle args) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One hook call per permission, stopping at the shorter array; e.g. [CAMERA, RECORD_AUDIO]
        // with [GRANTED, DENIED] gives (CAMERA, true) then (RECORD_AUDIO, false). An interrupted
        // request with empty arrays gives no calls.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            onPermissionResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public void onPermissionResult(String permission, boolean granted) {
    }
}
