/*
 * Black bottom navigation bar for the picture preview whose height and bottom padding grow by the
 * navigation-bar inset. A fixed 54 dp base height and the padding present after the parent
 * constructor are kept in final fields. An insets listener adds the current inset to both, and a
 * restyle resets the height and requests insets again so the inset is reapplied.
 */
package expo.modules.jjpictureselector.widget.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.luck.picture.lib.widget.PreviewBottomNavBar;

import expo.modules.jjpictureselector.R;

public class CustomPreviewBottomNavBar extends PreviewBottomNavBar {
    /**
     * Field initializers run after the parent constructor, so the context is available; both
     * values stay fixed, so repeated inset passes never accumulate.
     */
    private final int baseHeight = getBaseHeight();
    private final int basePaddingBottom = getPaddingBottom();

    public CustomPreviewBottomNavBar(@NonNull Context context) {
        super(context);
        setupWindowInsets();
    }

    public CustomPreviewBottomNavBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupWindowInsets();
    }

    public CustomPreviewBottomNavBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupWindowInsets();
    }

    private void setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(this, (view, compat) -> {
            applyBottomInset(compat.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            return compat;
        });
        ViewCompat.requestApplyInsets(this);
    }

    private int getBaseHeight() {
        // Converts 54 dp to pixels and truncates; at density 2.0 this is 108 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                54f,
                getContext().getResources().getDisplayMetrics()
        );
    }

    private void applyBottomInset(int bottomInset) {
        // The inset goes into the padding to keep content above the navigation bar and into the
        // height so the content area is not shrunk; for example 108 px plus a 48 px inset gives
        // 156 px.
        setPadding(
                getPaddingLeft(),
                getPaddingTop(),
                getPaddingRight(),
                basePaddingBottom + bottomInset
        );

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        int newHeight = baseHeight + bottomInset;
        // setLayoutParams is called only on change, avoiding needless relayouts.
        if (layoutParams.height != newHeight) {
            layoutParams.height = newHeight;
            setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setBottomNavBarStyle() {
        super.setBottomNavBarStyle();

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            // The height is reset to the base after the parent's styling, and the insets request
            // below adds the inset back.
            layoutParams.height = baseHeight;
            setLayoutParams(layoutParams);
        }
        setBackgroundResource(R.color.color_black);
        ViewCompat.requestApplyInsets(this);
    }
}
