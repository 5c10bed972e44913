/*
 * Keeps the picture selector's bottom bar above the system navigation bar. The bar's base height
 * (54dp converted to px) and its original bottom padding are captured once, when the view is
 * constructed. Each constructor installs a window-insets listener that adds the navigation bar's
 * bottom inset to both values. setBottomNavBarStyle puts the height back to the base value and
 * asks for insets again, so the listener reapplies the inset. The layout comes from a custom
 * resource instead of the parent's.
 */
package expo.modules.jjpictureselector.widget.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.luck.picture.lib.widget.BottomNavBar;

import expo.modules.jjpictureselector.R;

public class CustomBottomNavBar extends BottomNavBar implements View.OnClickListener {
    /** 基准导航栏高度（px），固定 54dp。 */
    private final int baseHeight = getBaseHeight();
    /** 初始的底部内边距。 */
    private final int basePaddingBottom = getPaddingBottom();

    public CustomBottomNavBar(Context context) {
        super(context);
        init();
        setupWindowInsets();
    }

    public CustomBottomNavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        setupWindowInsets();
    }

    public CustomBottomNavBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        setupWindowInsets();
    }

    /** 监听系统导航栏 insets 变化，把底部栏抬到导航栏之上。 */
    private void setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            int bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            applyBottomInset(bottomInset);
            return insets;
        });
        ViewCompat.requestApplyInsets(this);
    }

    /** 54dp 换算为 px。 */
    private int getBaseHeight() {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 54f,
                getContext().getResources().getDisplayMetrics());
    }

    /** 按导航栏底部 inset 加大栏高与底部内边距。 */
    private void applyBottomInset(int bottomInset) {
        // Adding to basePaddingBottom, not the current padding, stops repeated inset callbacks
        // from stacking; with base padding 0 and a 48px inset, the padding becomes 48.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), basePaddingBottom + bottomInset);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            // With 54dp at density 2.0 (108px) and a 48px inset, the bar becomes 156px tall.
            int newHeight = baseHeight + bottomInset;
            // Skipping an unchanged height avoids an extra layout pass on each insets callback.
            if (lp.height != newHeight) {
                lp.height = newHeight;
                setLayoutParams(lp);
            }
        }
    }

    /** 使用自定义布局 ps_custom_bottom_nav_bar 替代父类布局。 */
    @Override
    protected void inflateLayout() {
        inflate(getContext(), R.layout.ps_custom_bottom_nav_bar, this);
    }

    @Override
    public void setBottomNavBarStyle() {
        super.setBottomNavBarStyle();
        // 将高度还原为固定 54dp；底部避让由 applyBottomInset 处理。
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.height = baseHeight;
            setLayoutParams(lp);
        }
        setBackgroundResource(R.color.color_black);
        // The height reset above drops the inset, so insets are requested again for the listener
        // to add it back.
        ViewCompat.requestApplyInsets(this);
    }

}
