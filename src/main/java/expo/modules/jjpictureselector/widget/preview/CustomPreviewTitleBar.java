/*
 * Preview title bar that keeps the parent's styling except for its background, which it sets to
 * color_black.
 */
package expo.modules.jjpictureselector.widget.preview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.luck.picture.lib.widget.PreviewTitleBar;

import expo.modules.jjpictureselector.R;

public class CustomPreviewTitleBar extends PreviewTitleBar {
    public CustomPreviewTitleBar(@NonNull Context context) {
        super(context);
    }

    public CustomPreviewTitleBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreviewTitleBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTitleBarStyle() {
        super.setTitleBarStyle();

        // Set after super.setTitleBarStyle, so it replaces whatever background the parent's style
        // applied.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_black));
    }
}
