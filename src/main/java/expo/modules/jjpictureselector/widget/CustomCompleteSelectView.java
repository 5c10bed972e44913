/*
 * Bottom "complete" button for the picture selector that inflates its own layout, restyles its
 * text and background from the shared selected count, and lifts itself above the navigation bar.
 * The style and selection overrides let the parent run first and then reapply this look, so the
 * parent's styling never stays visible. An insets listener set in every constructor turns the
 * navigation-bar inset into extra bottom margin, and attaching to a window asks for a fresh inset
 * pass.
 */
package expo.modules.jjpictureselector.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.widget.CompleteSelectView;

import expo.modules.jjpictureselector.R;

public class CustomCompleteSelectView extends CompleteSelectView {
    /**
     * Bottom margin from the layout before any inset was added, captured on the first inset pass
     * and null until then; each pass computes this base plus the current inset, so insets never
     * stack up.
     */
    private Integer baseBottomMargin;

    public CustomCompleteSelectView(@NonNull Context context) {
        super(context);
        setupWindowInsets();
    }

    public CustomCompleteSelectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupWindowInsets();
    }

    public CustomCompleteSelectView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupWindowInsets();
    }

    private void setupWindowInsets() {
        // Only the navigation-bar bottom inset is read, and the insets are returned unchanged
        // rather than consumed.
        ViewCompat.setOnApplyWindowInsetsListener(this, (view, compat) -> {
            applyBottomInset(compat.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            return compat;
        });
    }

    private void applyBottomInset(int bottomInset) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Without margin parameters, for example while getLayoutParams is still null before the
        // view has a parent, there is nothing to offset and the inset is ignored.
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
        if (baseBottomMargin == null) {
            baseBottomMargin = params.bottomMargin;
        }
        // Example: a base margin of 12 px and an inset of 48 px give 60 px; a later pass with
        // inset 0 restores 12 px.
        int newBottomMargin = baseBottomMargin + bottomInset;
        // Layout parameters are reassigned only on change, since setLayoutParams requests a new
        // layout.
        if (params.bottomMargin != newBottomMargin) {
            params.bottomMargin = newBottomMargin;
            setLayoutParams(params);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Insets are dispatched to attached views, so a new pass is requested here to set the
        // margin once the view is in a window.
        ViewCompat.requestApplyInsets(this);
    }

    @Override
    protected void inflateLayout() {
        // The custom layout must contain ps_tv_complete and ps_tv_select_num, or both update
        // methods return early and leave the parent's styling.
        LayoutInflater.from(getContext()).inflate(R.layout.ps_custom_complete_selected_layout, this);
    }

    @Override
    public void setCompleteSelectViewStyle() {
        super.setCompleteSelectViewStyle();
        // The idle look is applied after the parent's style, so it is the one that remains.
        updateCompleteSelectViewStyle();
    }

    @Override
    public void setSelectedChange(boolean isInit) {
        super.setSelectedChange(isInit);
        updateSelectedChange();
    }

    private void updateCompleteSelectViewStyle() {
        TextView completeView = findViewById(R.id.ps_tv_complete);
        TextView selectNumView = findViewById(R.id.ps_tv_select_num);
        if (completeView == null || selectNumView == null) {
            return;
        }

        completeView.setText(R.string.complete);
        int textColor = ContextCompat.getColor(getContext(), R.color.color_666666);
        completeView.setTextColor(textColor);
        selectNumView.setTextColor(textColor);
        setBackgroundResource(R.drawable.drawable_f0f4fa);
    }

    private void updateSelectedChange() {
        TextView completeView = findViewById(R.id.ps_tv_complete);
        TextView selectNumView = findViewById(R.id.ps_tv_select_num);
        if (completeView == null || selectNumView == null) {
            return;
        }

        // The count comes from the shared selector configuration singleton, not from state held in
        // this view.
        int selectedCount = SelectorProviders.getInstance().getSelectorConfig().getSelectCount();
        // With a selection, for example 3 items, the count string is formatted with 3 and shown,
        // and both texts turn white on the drawable_0054ff background.
        if (selectedCount > 0) {
            completeView.setText(R.string.complete);
            selectNumView.setText(getContext().getString(R.string.count, selectedCount));
            selectNumView.setVisibility(VISIBLE);

            int textColor = ContextCompat.getColor(getContext(), android.R.color.white);
            completeView.setTextColor(textColor);
            selectNumView.setTextColor(textColor);
            setBackgroundResource(R.drawable.drawable_0054ff);
            return;
        }

        completeView.setText(R.string.complete);
        selectNumView.setText("");
        // INVISIBLE rather than GONE keeps the count's space, so the layout does not shift when
        // the selection empties.
        selectNumView.setVisibility(INVISIBLE);

        int textColor = ContextCompat.getColor(getContext(), R.color.color_666666);
        completeView.setTextColor(textColor);
        selectNumView.setTextColor(textColor);
        setBackgroundResource(R.drawable.drawable_f0f4fa);
    }
}
