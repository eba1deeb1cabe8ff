package com.scliang.core.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import unnamed.BaseFragment;

/**
 * Application base: keeps the live activities, carries the in-process event bus and asks the app for the values
 * the framework needs (headers, colours, the network-error view, the user).
 */
public abstract class BaseApplication<C> extends Application implements Application.ActivityLifecycleCallbacks {
    private static BaseApplication<?> sInstance;

    // Live activities, oldest first; the last one resumed is moved to the end.
    private final List<Activity> activities = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private C component;

    public static BaseApplication<?> getInstance() {
        return sInstance;
    }

    /**
     * The activity on top, or null when none is alive.
     */
    public static FragmentActivity getTopActivity() {
        List<Activity> list = sInstance.activities;
        for (int i = list.size() - 1; i >= 0; i--) {
            Activity activity = list.get(i);
            if (activity instanceof FragmentActivity && !activity.isFinishing()) {
                return (FragmentActivity) activity;
            }
        }
        return null;
    }

    public void finishAllActivities() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    /**
     * Posts an event on the main thread to every live BaseActivity and then to every BaseFragment they hold.
     */
    public void sendEvent(String action, Bundle args) {
        mainHandler.post(() -> {
            // The newest activity hears an event first.
            List<Activity> newestFirst = new ArrayList<>(activities);
            Collections.reverse(newestFirst);
            for (Activity activity : newestFirst) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity<?>) activity).onReceiveLocalBroadcastReceiver(action, args);
                }
                if (activity instanceof FragmentActivity) {
                    dispatchEvent(((FragmentActivity) activity).getSupportFragmentManager(), action, args);
                }
            }
        });
    }

    private static void dispatchEvent(FragmentManager fm, String action, Bundle args) {
        for (Fragment fragment : fm.getFragments()) {
            if (fragment.isAdded()) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment<?>) fragment).onReceiveEvent(action, args);
                }
                dispatchEvent(fragment.getChildFragmentManager(), action, args);
            }
        }
    }

    public int getStatusBarColor() {
        return getThemeColor();
    }

    public abstract C createComponent();

    /**
     * Headers every API request carries.
     */
    public abstract Map<String, Object> getHeaders();

    public abstract int getThemeColor();

    public abstract int getNetworkErrorLayoutId();

    public abstract int getNetworkErrorActionId();

    public abstract String getUserId();

    /**
     * Called when an API answer says the account is banned.
     */
    public abstract void onUserBanned(int code, String title);

    /**
     * Called when the IM connection logs the account in or out.
     */
    public abstract void onAccountStateChanged(String userId, boolean logged);

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        component = createComponent();
        // The activity list is kept by its own callbacks, so an app that overrides the hooks below keeps it whole.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                activities.remove(activity);
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }
        });
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
