/*
 * Confirmation dialog for account logoff: the cancel action dismisses it, and the confirm action
 * sends the logoff request through the host BaseActivity. On a successful result it dismisses
 * itself and calls the application's logout-and-go-home; on any failure it shows a toast and stays
 * open for another try.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import cn.yl.beijing.xijingip.R;
import cn.fenvatec.huanzhe.YLHuanzheApplication;
import cn.fenvatec.huanzhe.api.AppCBSApi;
import cn.fenvatec.huanzhe.result.LogoffResult;

import com.scliang.core.base.BaseActivity;
import com.scliang.core.base.BaseApplication;

import java.util.HashMap;

/**
 * Asks to confirm the account logoff. Cancel changes nothing; confirm calls the logoff API and,
 * on success, logs out and goes home.
 */
public class LogoffDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_logoff, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.logoff_cancel_action).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.logoff_confirm_action).setOnClickListener(v -> requestLogoff());
    }

    // 注销账号
    private void requestLogoff() {
        ((BaseActivity<?>) getActivity()).request(AppCBSApi.class, "logoff", new HashMap<>(), new ApiCallback<LogoffResult>() {
            // Nothing is shown while the request is starting or waiting.
            @Override
            public void onRequest(ApiCall<LogoffResult> call) {
            }

            @Override
            public void onWaiting(ApiCall<LogoffResult> call) {
            }

            @Override
            public void onResponse(ApiCall<LogoffResult> call, LogoffResult result) {
                if (result != null && result.isSuccess()) {
                    // dismissAllowingStateLoss, because the response can arrive after the activity
                    // has saved its state, where plain dismiss throws.
                    dismissAllowingStateLoss();
                    YLHuanzheApplication.logoutAndGoHome();
                } else {
                    // A null result shows the generic failure string; otherwise the server's own
                    // message is shown.
                    toast(result == null ? BaseApplication.getInstance().getString(R.string.logoff_failed) : result.getMsg());
                }
            }

            @Override
            public void onNoNetwork(ApiCall<LogoffResult> call) {
                toast(BaseApplication.getInstance().getString(R.string.logoff_failed));
            }

            @Override
            public void onFailure(ApiCall<LogoffResult> call, Throwable t) {
                toast(BaseApplication.getInstance().getString(R.string.logoff_failed));
            }
        });
    }

    /**
     * The application context keeps the toast working even if the dialog is already detached.
     */
    private void toast(String text) {
        Toast.makeText(BaseApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
