package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import cn.yl.beijing.xijingip.R;

/**
 * New version prompt. Arguments: VersionName, VersionDesc, Url and FroceUpdate (a forced update
 * hides cancel and cannot be closed). Update runs the update action; the host then calls
 * startDownloadProgress and feeds showUpdatePrompt with the download progress in percent.
 */
public class NewVersionDialog extends DialogFragment {

    private DialogInterface.OnDismissListener onDismissListener;
    private Runnable updateAction;
    private Runnable cancelAction;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void setUpdateAction(Runnable action) {
        updateAction = action;
    }

    public void setCancelAction(Runnable action) {
        cancelAction = action;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        Bundle args = getArguments();
        setCancelable(args == null || !args.getBoolean("FroceUpdate", false));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_new_version, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        TextView name = view.findViewById(R.id.new_version_name);
        name.setText(getString(R.string.new_version_title, args.getString("VersionName", "")));
        TextView desc = view.findViewById(R.id.new_version_desc);
        desc.setText(args.getCharSequence("VersionDesc", ""));

        View update = view.findViewById(R.id.new_version_update_action);
        update.setOnClickListener(v -> {
            if (updateAction != null) updateAction.run();
        });

        // 强制更新时不能取消
        View cancel = view.findViewById(R.id.new_version_cancel_action);
        cancel.setVisibility(args.getBoolean("FroceUpdate", false) ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(v -> {
            dismiss();
            if (cancelAction != null) cancelAction.run();
        });
    }

    /**
     * Back press or an outside tap counts as cancel.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelAction != null) cancelAction.run();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /**
     * The download with this id has started: the buttons give way to the progress bar.
     */
    public void startDownloadProgress(long id) {
        View view = requireView();
        view.findViewById(R.id.new_version_actions).setVisibility(View.GONE);
        view.findViewById(R.id.new_version_progress_container).setVisibility(View.VISIBLE);
        showUpdatePrompt(0);
    }

    /**
     * Progress in percent, 0 to 100. Call on the main thread. Progress that comes after the
     * dialog has closed is dropped.
     */
    public void showUpdatePrompt(long progress) {
        View view = getView();
        if (view == null) return;
        ProgressBar bar = view.findViewById(R.id.new_version_progress);
        bar.setProgress((int) progress);
        TextView text = view.findViewById(R.id.new_version_progress_text);
        text.setText(progress >= 100 ? getString(R.string.new_version_download_done) : progress + "%");
    }
}
