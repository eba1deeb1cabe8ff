/*
 * Shows a help panel with a customer-service phone number and a cancel control. Tapping the number
 * first runs the optional action listener and then closes the panel. Tapping cancel only closes
 * it.
 */
package cn.fenvatec.huanzhe.uc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.yl.beijing.xijingip.R;

import unnamed.BaseFragment;
import unnamed.HuanzheApi;

public class UCHelpContentFragment extends BaseFragment<HuanzheApi> {

    @Override
    public View createContentView(LayoutInflater inflater,
                                  ViewGroup container,
                                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uc_help_content, container, false);
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);

        // 电话号码
        TextView call = (TextView) findView(R.id.call);
        if (call != null) {
            // The number text is fixed in code, not read from a resource.
            call.setText("400 000 0000");
            call.setOnClickListener(this::onCallClick);
        }

        // This id comes from the R class of another library module, not from the app's own R.
        View cancel = findView(com.scliang.core.im.R.id.cancel);
        if (cancel != null) {
            cancel.setOnClickListener(this::onCancelClick);
        }
    }

    private void onCallClick(View view) {
        // The field is read into a local so the null check and the call use the same listener.
        // With no listener set, the tap only closes the panel.
        OnActionClickListener listener = actionListener;
        if (listener != null) {
            listener.onAction();
        }
        close();
    }

    private void onCancelClick(View view) {
        close();
    }

    public interface OnActionClickListener {
        void onAction();
    }

    public OnActionClickListener actionListener;

    public void setOnActionClickListener(OnActionClickListener listener) {
        this.actionListener = listener;
    }
}
