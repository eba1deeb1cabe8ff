package unnamed;

import android.view.View;

/**
 * Click listener whose callers implement onClick(View, int); a tap passes 0 as confirm.
 */
public abstract class ClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        onClick(v, 0);
    }

    public abstract void onClick(View v, int confirm);
}
