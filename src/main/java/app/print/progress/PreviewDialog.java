/*
 * Shows a bitmap in a dialog styled with RoundCornerDialog. Tapping the image or touching outside
 * it closes the dialog.
 */
package app.print.progress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brabevia.kmeditor.R;

/**
 * 显示一张位图的预览框，点图关闭
 */
public class PreviewDialog extends Dialog {
    public PreviewDialog(Context context, Bitmap bitmap) {
        super(context, R.style.RoundCornerDialog);
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        view.setOnClickListener(v -> dismiss());
        setContentView(view);
        setCanceledOnTouchOutside(true);
    }
}
