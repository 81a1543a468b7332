package us.evveno.android.graph;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.startup.StyleableIds;

import us.evveno.android.R;

import b0.b_2;

/**
 * Colors and text sizes for the graph table, read from styled attributes with resource defaults.
 */
public class GraphTableStyle {
    static GraphTableStyle fromStyleResource(Context context, int resId) {
        // Attributes are looked up in the style resource only; fromAttributes also consults the
        // theme.
        TypedArray a = context.obtainStyledAttributes(resId, StyleableIds.tableStyleAttrs);
        GraphTableStyle style = readAttributes(context, a);
        // Safe to recycle here because readAttributes has copied everything into primitive fields.
        a.recycle();
        return style;
    }

    private static GraphTableStyle readAttributes(Context context, TypedArray a) {
        GraphTableStyle style = new GraphTableStyle();
        // Each index is a position in StyleableIds.tableStyleAttrs and must match that array's
        // order. The resource value is used when the attribute is unset.
        style.tableTextSize = a.getDimension(7, context.getResources().getDimension(R.dimen.table_text_size));
        style.legendTextSize = a.getDimension(4, context.getResources().getDimension(R.dimen.legend_text_size));
        style.backgroundColor = a.getColor(1, b_2.c(context, R.color.background_light));
        style.textColor = a.getColor(6, b_2.c(context, R.color.math_text_dark));
        style.gridColor = a.getColor(3, b_2.c(context, R.color.table_grid_light));
        style.ruleColor = a.getColor(5, b_2.c(context, R.color.table_rule_light));
        style.secondaryColor = a.getColor(0, b_2.c(context, R.color.secondary_light));
        style.errorColor = a.getColor(2, b_2.c(context, R.color.colorError));
        return style;
    }

    static GraphTableStyle fromAttributes(Context context, AttributeSet attrs) {
        // Values not set in attrs fall back to the theme's R.attr.tableStyle, then to
        // R.style.TableStyle.
        TypedArray a = context.obtainStyledAttributes(attrs,
                StyleableIds.tableStyleAttrs, R.attr.tableStyle, R.style.TableStyle);
        GraphTableStyle style = readAttributes(context, a);
        a.recycle();
        return style;
    }

    int backgroundColor;
    int textColor;
    int gridColor;
    int ruleColor;
    int secondaryColor;
    int errorColor;
    float tableTextSize;
    float legendTextSize;
}
