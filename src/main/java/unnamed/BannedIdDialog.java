/*
 * Dialog that inflates the banned-account layout, fills its title view from the "Title" argument
 * and dismisses itself when the OK action is tapped.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import cn.yl.beijing.xijingip.R;

/**
 * Tells the person that the account is banned. The text is the "Title" argument; OK closes it.
 */
public class BannedIdDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_banned_id, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        TextView title = view.findViewById(R.id.banned_title);
        // Without arguments, or without a "Title" key, the text view is set to an empty string
        // instead of keeping the layout's text.
        title.setText(args == null ? "" : args.getString("Title", ""));
        view.findViewById(R.id.banned_ok_action).setOnClickListener(v -> dismiss());
    }
}
