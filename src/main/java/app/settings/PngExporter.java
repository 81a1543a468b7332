package app.settings;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;

import us.evveno.android.R;

/**
 * PNG snapshot of the worksheet (the calculator's MathView) on a white ground, with the app name
 * drawn at the bottom, as GraphImageItem does for a graph.
 */
public class PngExporter extends PngExportItem {
    private final View mathView;

    public PngExporter(AppCompatActivity activity, View mathView) {
        super(activity);
        this.mathView = mathView;
    }

    @Override
    protected void writeContent(FileOutputStream out) {
        int width = mathView.getWidth();
        int height = mathView.getHeight();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        c.translate(-mathView.getScrollX(), -mathView.getScrollY());
        mathView.draw(c);
        c.translate(mathView.getScrollX(), mathView.getScrollY());
        Resources r = activity.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        Paint fontPaint = new Paint();
        fontPaint.setColor(Color.GRAY);
        fontPaint.setAntiAlias(true);
        fontPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, metrics));
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        c.drawText(r.getString(R.string.app_name), margin, height - margin, fontPaint);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
}
