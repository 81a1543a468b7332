/*
 * Renders the graph view, the legend when it is visible, and an app-name caption into an ARGB
 * bitmap. The bitmap takes the view's width and the height from getClientHeight, and is written as
 * PNG into the stream the file-backed export base supplies.
 */
package app.settings;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import androidx.appcompat.app.AppCompatActivity;
import us.evveno.android.R;
import us.evveno.android.graph.GraphView;
import us.evveno.android.graph.LegendView;

public class GraphImageItem extends PngExportItem {
    private GraphView graphView;

    public GraphImageItem(AppCompatActivity activity, GraphView graphView) {
        super(activity);
        this.graphView = graphView;
    }

    @Override
    protected void writeContent(FileOutputStream out) {
        int width = graphView.getWidth();
        int height = graphView.getClientHeight();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Resources r = activity.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Copies the graph's text paint so the caption styling does not change the view's own
        // paint.
        Paint fontPaint = new Paint(graphView.getTextPaint());
        fontPaint.setTextAlign(Paint.Align.LEFT);
        fontPaint.setAntiAlias(true);
        fontPaint.setPathEffect(null);
        fontPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, metrics));
        // The view draws in scrolled coordinates. Shifting by the negative scroll offset places
        // the visible area at the bitmap origin, and the second translate undoes the shift before
        // the legend and caption are drawn.
        c.translate(-graphView.getScrollX(), -graphView.getScrollY());
        graphView.draw(c);
        c.translate(graphView.getScrollX(), graphView.getScrollY());
        ViewGroup parent = (ViewGroup) graphView.getParent();
        // The legend is looked up among the graph's parent's views and drawn only when it exists
        // and is visible.
        LegendView legend = parent.findViewById(R.id.legend);
        if (legend != null && legend.getVisibility() == View.VISIBLE) {
            legend.draw(c);
        }
        // An 8 dp margin converted to pixels; the caption's baseline sits this far above the
        // bottom edge and in from the left edge.
        float botMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        c.drawText(r.getString(R.string.app_name), botMargin, height - botMargin, fontPaint);
        // PNG is lossless, so the encoder ignores the quality argument of 50.
        b.compress(Bitmap.CompressFormat.PNG, 50, out);
    }

}
