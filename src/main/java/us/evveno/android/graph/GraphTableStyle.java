/*
 * Reads the colors and text sizes for graph tables from a theme style into package fields, using
 * either a given style resource or a view's XML attributes. Both factories go through
 * readAttributes, which falls back to an app resource for each unset attribute, and both recycle
 * the TypedArray afterwards.
 */
package us.evveno.android.graph;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import us.evveno.android.R;

import androidx.core.content.ContextCompat;

public class GraphTableStyle {
    static GraphTableStyle fromStyleResource(Context context, int resId) {
        TypedArray a = context.obtainStyledAttributes(resId, R.styleable.TableStyle);
        GraphTableStyle style = readAttributes(context, a);
        // The TypedArray is recycled only after every value is copied out, and it must not be read
        // after that.
        a.recycle();
        return style;
    }

    private static GraphTableStyle readAttributes(Context context, TypedArray a) {
        GraphTableStyle style = new GraphTableStyle();
        // Each index is the R.styleable.TableStyle constant of its attribute. The resource value is used when the attribute is unset.
        style.tableTextSize = a.getDimension(R.styleable.TableStyle_graphTableTextSize, context.getResources().getDimension(R.dimen.table_text_size));
        style.legendTextSize = a.getDimension(R.styleable.TableStyle_graphLegendTextSize, context.getResources().getDimension(R.dimen.legend_text_size));
        style.backgroundColor = a.getColor(R.styleable.TableStyle_graphBackgroundColor, ContextCompat.getColor(context, R.color.background_light));
        style.textColor = a.getColor(R.styleable.TableStyle_graphTextColor, ContextCompat.getColor(context, R.color.math_text_dark));
        style.gridColor = a.getColor(R.styleable.TableStyle_tableGridColor, ContextCompat.getColor(context, R.color.table_grid_light));
        style.ruleColor = a.getColor(R.styleable.TableStyle_tableRuleColor, ContextCompat.getColor(context, R.color.table_rule_light));
        style.secondaryColor = a.getColor(R.styleable.TableStyle_graphSecondaryColor, ContextCompat.getColor(context, R.color.secondary_light));
        style.errorColor = a.getColor(R.styleable.TableStyle_graphErrorColor, ContextCompat.getColor(context, R.color.colorError));
        return style;
    }

    static GraphTableStyle fromAttributes(Context context, AttributeSet attrs) {
        // Values set in the XML come first, then the theme's tableStyle attribute, then the
        // TableStyle style.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TableStyle, R.attr.tableStyle, R.style.TableStyle);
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
    /**
     * Sizes are in pixels, as getDimension returns them.
     */
    float tableTextSize;
    float legendTextSize;
}
