package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import cn.yl.beijing.xijingip.R;

/**
 * Shown after the privacy terms are declined: the app cannot be used without agreeing. One button
 * shows the terms again, the other leaves the app. Back and outside taps do not close it.
 */
public class AgreeDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_agree, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 再次查看协议: the privacy dialog stays open under this one
        view.findViewById(R.id.agree_read_action).setOnClickListener(v -> dismiss());
        // 退出应用
        view.findViewById(R.id.agree_exit_action).setOnClickListener(v -> requireActivity().finish());
    }
}
