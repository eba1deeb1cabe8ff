/*
 * Builds a full-size ViewPager whose adapter makes one centred TextView per page from two parallel
 * resource arrays, colour and text, indexed by page position. A page-change callback passes the
 * new position to the listener, with a flag for the final index. Setting the listener reports the
 * start and page 0 itself, because the pager's callback runs only when the page changes. The
 * listener may be null at any time, and every path checks it before calling.
 */
package cn.fenvatec.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.yl.beijing.xijingip.R;

/**
 * The guide pages: a pager of three plain pages, each a colour with one line of text. The listener
 * hears when the pages start and which page is showing, and whether it is the last one.
 */
public class UIAnimationGuideView extends FrameLayout {

    public interface OnAnimationChangeListener {
        void onAnimationChanged(int index, boolean last);

        void onAnimationStart(boolean start);
    }

    private final ViewPager pager;
    private OnAnimationChangeListener listener;

    public UIAnimationGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Parallel arrays: page i takes colour i and text i. The page count comes from texts, so
        // colors must have at least as many entries.
        final int[] colors = {R.color.guide_page_1, R.color.guide_page_2, R.color.guide_page_3};
        final int[] texts = {R.string.guide_page_1, R.string.guide_page_2, R.string.guide_page_3};

        pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return texts.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Pages are their own keys: instantiateItem returns the very TextView it added, so
                // identity is the whole test.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // A new view is built for each instantiation and destroyItem removes it again, so
                // the container holds only the pages the pager keeps alive.
                TextView page = new TextView(container.getContext());
                page.setGravity(Gravity.CENTER);
                page.setTextSize(20);
                page.setTextColor(ContextCompat.getColor(container.getContext(), R.color.guide_page_text));
                page.setBackgroundColor(ContextCompat.getColor(container.getContext(), colors[position]));
                page.setText(texts[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (listener != null) {
                    // With the three pages, last is true only at position 2.
                    listener.onAnimationChanged(position, position == texts.length - 1);
                }
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Setting the listener starts the first page.
     */
    public void setOnAnimationChangeListener(OnAnimationChangeListener l) {
        listener = l;
        if (listener != null) {
            listener.onAnimationStart(true);
            // Page 0 is reported here as not last, because onPageSelected above does not fire for
            // the page shown first.
            listener.onAnimationChanged(0, false);
        }
    }
}
