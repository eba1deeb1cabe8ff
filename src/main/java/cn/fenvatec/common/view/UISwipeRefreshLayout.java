/*
 * SwipeRefreshLayout with no added behaviour; its one constructor is the one layout inflation
 * calls.
 */
package cn.fenvatec.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class UISwipeRefreshLayout extends SwipeRefreshLayout {
    public UISwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
