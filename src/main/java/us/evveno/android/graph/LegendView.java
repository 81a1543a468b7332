/*
 * Draws a legend for graph items as a vertical stack of rows, one per LegendLayer item; an inner
 * ArrayAdapter inflates each row and wires it to an ItemListener controller. setModel rebuilds all
 * rows. The theme methods choose a light or dark look from the graph's background luminance and
 * set the tints used for the expanded fill and the spinner popups. While the model is expanded the
 * view paints its background and turns vertical drags into viewport offsets for the controller;
 * while collapsed it draws its rows at reduced opacity.
 */
package us.evveno.android.graph;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import app.settings.ThemeHelper;

import java.util.Arrays;
import java.util.List;


import us.evveno.android.R;

public class LegendView extends LinearLayoutCompat {

	private LegendLayer model;
	private ItemListener controller;
	/**
	 * Opacity of the fill painted under an expanded legend.
	 */
	private int alpha;
	/**
	 * Layer opacity used for the rows while collapsed; 0 turns the layer off.
	 */
	private int backgroundAlpha;
	private Paint paint;
	private final ItemAdapter adapter;
	private int tintColor;
	/**
	 * Y of the last ACTION_DOWN; move offsets are measured from it.
	 */
	private float lastTouchY;
	private boolean lightBackground;
	private int iconTint;

	public LegendView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LegendView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.LegendView, defStyle, R.style.LegendView);
		readStyle(a);
		a.recycle();
		// Created after readStyle. The adapter builds its inflater at once from lightBackground,
		// which is still false here.
		adapter = new ItemAdapter(context, R.layout.legend_item);

		setOrientation(VERTICAL);
	}

	/**
	 * Re-reads the default LegendView style with no XML attributes, which replaces paint, so
	 * colour and alpha are set again afterwards. A white background has luminance 1.0 > 0.5 and
	 * counts as light: the fill tint is white blended 4% toward black, and the icon tint 10%.
	 */
	void applyThemeFromColors(GraphStyle style) {
		TypedArray a = getContext().obtainStyledAttributes(R.style.LegendView,
				R.styleable.LegendView);
		readStyle(a);
		a.recycle();

		lightBackground = ColorUtils.calculateLuminance(style.backgroundColor) > 0.5;
		tintColor = ColorUtils.blendARGB(style.backgroundColor, lightBackground ? Color.BLACK : Color.WHITE, 0.04f);
		paint.setColor(tintColor);
		// setColor also sets alpha from the colour, so the style alpha must be applied after it.
		paint.setAlpha(alpha);
		iconTint = ColorUtils.blendARGB(style.backgroundColor, lightBackground ? Color.BLACK : Color.WHITE, 0.1f);
		// Rows inflated from now on use the new theme; rows already shown keep theirs until
		// setModel rebuilds them.
		adapter.updateInflater(lightBackground);
	}

	/**
	 * Same steps as applyThemeFromColors, with the background colour taken from a GraphTableStyle.
	 */
	void applyThemeFromElement(GraphTableStyle style) {
		TypedArray a = getContext().obtainStyledAttributes(R.style.LegendView,
				R.styleable.LegendView);
		readStyle(a);
		a.recycle();

		lightBackground = ColorUtils.calculateLuminance(style.backgroundColor) > 0.5;
		tintColor = ColorUtils.blendARGB(style.backgroundColor, lightBackground ? Color.BLACK : Color.WHITE, 0.04f);
		paint.setColor(tintColor);
		paint.setAlpha(alpha);
		iconTint = ColorUtils.blendARGB(style.backgroundColor, lightBackground ? Color.BLACK : Color.WHITE, 0.1f);
		adapter.updateInflater(lightBackground);
	}

	protected void readStyle(TypedArray a) {
		// Attributes are read by index into R.styleable.LegendView. Both use getColor, so the
		// defaults are plain alpha values: 0xe8 (232) and 0x60 (96).
		alpha = a.getColor(0, 0xe8);
		backgroundAlpha = a.getColor(1, 0x60);
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		// A LinearLayout normally skips onDraw; without this the expanded fill would never be
		// painted.
		setWillNotDraw(false);
	}

	public void refreshItems() {
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View view = getChildAt(i);
			// Every child row must contain a view with id item.
			LegendItemView l = view.findViewById(R.id.item);
			l.refresh();
		}
	}

	public void setModel(LegendLayer model) {
		this.model = model;
		// model must not be null. The adapter is refilled and every row is re-created with no
		// convertView, so each row is inflated anew with the current inflater and controller.
		adapter.clear();
		for (LegendLayer.LegendItem item : (List<LegendLayer.LegendItem>) model.items) {
			adapter.add(item);
		}
		removeAllViews();
		for (int i = 0; i < model.items.size(); i++) {
			addView(adapter.getView(i, null, this));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// A collapsed legend draws its rows into an offscreen layer composited at backgroundAlpha,
		// e.g. 96/255, about 38% opacity. The matching restore must follow the children's draw.
		final boolean savedCanvas = model != null && !model.isExpanded() && backgroundAlpha != 0;
		if (savedCanvas) {
			canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(),
					backgroundAlpha, Canvas.ALL_SAVE_FLAG);
		}
		super.dispatchDraw(canvas);
		if (savedCanvas) {
			canvas.restore();
		}
	}

	public ItemListener getController() {
		return controller;
	}

	public int getMinHeight() {
		int count = getChildCount();
		// With two or more rows the minimum is the last row's height; with zero or one it is the
		// whole view's height.
		return count > 1 ? getChildAt(count - 1).getHeight() : getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (model != null && model.isExpanded()) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring both directions as UNSPECIFIED with size 0 lets the legend take the full size
		// of its rows, whatever room the parent offers.
		int spec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		super.onMeasure(spec, spec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (controller != null) {
			// Lets the controller place the legend again once its new size is known.
			controller.position();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (model == null || !model.isExpanded()) {
			return super.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		float y = event.getY();
		switch (action) {
			case MotionEvent.ACTION_MOVE: {
				// lastTouchY is set only on ACTION_DOWN, so the offset is the whole drag since the
				// finger went down: down at y = 100 and a move to 80 give an offset of 20.
				int offset = (int) (lastTouchY - y);
				if (offset != 0) {
					controller.onViewportChanged(0, offset);
				}
				return true;
			}
			case MotionEvent.ACTION_DOWN: {
				lastTouchY = y;
				// A down event is consumed only when y lies within getHeight() minus the scroll
				// offset; returning true here is what lets the later MOVE events arrive.
				if (y <= getHeight() - getScrollY()) {
					controller.isSelectionAllowed();
					return true;
				}
				// touches below the visible area fall through to the default handling
			}
			default:
				return super.onTouchEvent(event);
		}
	}

	public void setController(ItemListener controller) {
		this.controller = controller;
	}

	private class ItemAdapter extends ArrayAdapter
			implements View.OnClickListener {

		private final int defaultLayout;
		private LayoutInflater inflater;

		ItemAdapter(Context context, int resid) {
			super(context, resid);
			defaultLayout = resid;
			updateInflater(lightBackground);
		}

		void updateInflater(boolean lightBackground) {
			Context context = getContext();
			Configuration src = context.getResources().getConfiguration();
			// A themed wrapper is made only when the legend's background disagrees with the system
			// night mode. In night mode with a light background, the Material3 light theme is
			// used; when the two agree, the plain context is kept.
			if (lightBackground != !ThemeHelper.isNightMode(src)) {
				if (lightBackground) {
					context = new ContextThemeWrapper(context, R.style.Theme_Material3_Light);
				} else {
					context = new ContextThemeWrapper(context, R.style.Theme_Material3_Dark);
				}
			}
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void onClick(View v) {
			LegendItemView view = (LegendItemView) v;
			if (controller != null) {
				controller.onItemLabelSet(view.getItem(), null);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LegendLayer.LegendItem item = (LegendLayer.LegendItem) getItem(position);
			// A non-zero order on the item is used as the row's layout resource, and 0 falls back
			// to legend_item. A reused convertView is not inflated again, so it keeps its own
			// layout.
			int resid = item != null ? item.order : 0;
			if (resid == 0) {
				resid = defaultLayout;
			}
			if (convertView == null) {
				convertView = inflater.inflate(resid, parent, false);
			}
			LegendItemView itemView = convertView.findViewById(R.id.item);
			itemView.setItem(item);
			itemView.setController(controller);
			itemView.setOnClickListener(this);
			// The optional check box expands the row: its curve's special points are marked.
			CompoundButton expand = convertView.findViewById(R.id.expand);
			if (expand != null) {
				expand.setChecked(item.expandedFlag);
				expand.setOnCheckedChangeListener((button, checked) -> controller.onItemExpanded(item, checked));
			}
			AppCompatSpinner spinner = convertView.findViewById(R.id.type);
			if (spinner != null) {
				// The popup background is tinted with iconTint so it matches the legend's light or
				// dark look.
				Drawable drawable = DrawableCompat.wrap(spinner.getPopupBackground());
				DrawableCompat.setTint(drawable, iconTint);
				spinner.setPopupBackgroundDrawable(drawable);
				// The row's type is shown before the listener is set, so only a user's choice
				// reaches the controller. A form the list does not hold (implicit, XY) shows no
				// list: an empty selection would be taken for the first type.
				spinner.setAdapter(ArrayAdapter.createFromResource(spinner.getContext(), R.array.graph2d_type_labels,
						android.R.layout.simple_spinner_item));
				// The item's marker is looked up in graph2d_types; a marker not in that array
				// gives -1, which hides the spinner.
				int type = Arrays.asList(getContext().getResources().getStringArray(R.array.graph2d_types))
						.indexOf(String.valueOf(item.marker));
				spinner.setVisibility(type < 0 ? View.GONE : View.VISIBLE);
				spinner.setSelection(type, false);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// position is an index into graph2d_type_labels, the array behind the
						// spinner's adapter.
						controller.onItemLevelChanged(item, position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
			return convertView;
		}

	}

}
