package selfie.camera.photo.snap.instagram.filter.beauty.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import selfie.camera.photo.snap.instagram.filter.beauty.R;
import selfie.camera.photo.snap.instagram.filter.beauty.ad.AdWrapper;

/**
 * A sheet at the bottom of the screen: an optional title, the added items and a cancel row.
 * An item dismisses the sheet and calls its listener; cancel or a tap outside only dismisses.
 * The {@code (context, true)} form also shows the exit-edit native ad above the items.
 */
public class BottomSheetDialog {

    private final Context context;
    private final Dialog dialog;
    private final TextView titleView;
    private final LinearLayout itemsLayout;

    public BottomSheetDialog(Context context) {
        this(context, false);
    }

    public BottomSheetDialog(Context context, boolean showAd) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(context).inflate(R.layout.gallery_bottom_sheet, null);
        titleView = root.findViewById(R.id.sheetTitle);
        itemsLayout = root.findViewById(R.id.sheetItems);
        root.findViewById(R.id.sheetCancel).setOnClickListener(v -> dialog.dismiss());
        if (showAd) {
            ViewGroup adContainer = root.findViewById(R.id.sheetAdContainer);
            adContainer.setVisibility(View.VISIBLE);
            new AdWrapper.NativeAd.ExitEditDialogNativeAd().loadAd(adContainer, false);
        }
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /** The listener gets the item's view and its position among the added items, from 0. */
    public void addSheetItem(String text, SheetItemTextStyle style, OnSheetItemClickListener listener) {
        int position = itemsLayout.getChildCount();
        TextView item = (TextView) LayoutInflater.from(context)
                .inflate(R.layout.gallery_bottom_sheet_item, itemsLayout, false);
        item.setText(text);
        item.setTextColor(Color.parseColor(style.color));
        item.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onClick(v, position);
        });
        itemsLayout.addView(item);
    }

    public void show() {
        dialog.show();
    }

    public interface OnSheetItemClickListener {
        void onClick(View view, int position);
    }

    /** The item's text colour, e.g. "#FF4A54". */
    public static class SheetItemTextStyle {
        final String color;

        public SheetItemTextStyle(String color) {
            this.color = color;
        }
    }
}
