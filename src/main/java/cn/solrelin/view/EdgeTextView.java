/*
 * Draws outlined text by stacking two TextViews in this layout: a back copy painted as a stroke in
 * the edge colour, and a front copy filled in the text colour and drawn over it. Both constructor
 * paths end in init, which sets the scale factors and creates both children, so every setter must
 * run after it. Setters copy text, size, drawables, gravity and padding to both copies, while each
 * colour goes to one copy. setShadowLayer adds a third stroked copy behind the other two.
 */
package cn.solrelin.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EdgeTextView extends RelativeLayout {
	public static final String ATTR_TEXT_COLOR = "textColor";
	public static final String ATTR_EDGE_COLOR = "edgeColor";
	public static final String ATTR_TEXT = "text";
	public static final String ATTR_TEXT_SIZE = "textSize";
	public static final String ATTR_STROKE_WIDTH = "strokeWidth";
	public static final String ATTR_DRAWABLE_TOP = "drawableTop";
	public static final String ATTR_DRAWABLE_LEFT = "drawableLeft";
	public static final String ATTR_DRAWABLE_RIGHT = "drawableRight";
	public static final String ATTR_DRAWABLE_BOTTOM = "drawableBottom";
	public static final String ATTR_SCALE = "isScale";
	public static final String ATTR_TEXT_GRAVITY = "textGravity";
	public static final String ATTR_DRAWABLE_PADDING = "drawablePadding";

	/**
	 * tvBack holds the outline, tvFront the fill; both exist only once init has run.
	 */
	private TextView tvFront, tvBack;
	/**
	 * fDensity is pixels per dp, either the screen's own or the shorter screen side divided by
	 * 320; fScale is that value over the screen density, and is 1 when scaling is off.
	 */
	private float fDensity, fScale;

	public EdgeTextView(Context context, int strokeWidth, int textColor,
			int edgeColor, int textSize) {
		// These shorter constructors start with empty text and scaling off, as the argument lists
		// show.
		this(context, "", strokeWidth, textColor, edgeColor, textSize, false);
	}

	public EdgeTextView(Context context, int strokeWidth, int textColor,
			int edgeColor, int textSize, boolean scale) {
		this(context, "", strokeWidth, textColor, edgeColor, textSize, scale);
	}

	public EdgeTextView(Context context, String text, int strokeWidth,
			int textColor, int edgeColor, int textSize) {
		this(context, text, strokeWidth, textColor, edgeColor, textSize, false);
	}

	public EdgeTextView(Context context, String text, int strokeWidth,
			int textColor, int edgeColor, int textSize, boolean scale) {
		super(context);

		init(context, text, strokeWidth, textColor, edgeColor, textSize, scale);
	}

	public EdgeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Text must be a string resource; a literal string reads as 0 and leaves the text empty.
		int iText = attrs
				.getAttributeResourceValue(
						"http://www.solrelin.cn",
						ATTR_TEXT,
						0);
		String sText = "";
		if (iText != 0) {
			sText = context.getString(iText);
		}
		// A colour is a resource or a literal colour; an absent one is -1, white.
		int iTextColorId = attrs.getAttributeResourceValue(
				"http://www.solrelin.cn", ATTR_TEXT_COLOR, 0);
		int iTextColor = iTextColorId != 0 ? getResources().getColor(iTextColorId)
				: attrs.getAttributeIntValue("http://www.solrelin.cn", ATTR_TEXT_COLOR, -1);
		int iEdgeColorId = attrs.getAttributeResourceValue(
				"http://www.solrelin.cn", ATTR_EDGE_COLOR, 0);
		int iEdgeColor = iEdgeColorId != 0 ? getResources().getColor(iEdgeColorId)
				: attrs.getAttributeIntValue("http://www.solrelin.cn", ATTR_EDGE_COLOR, -1);
		// Size and stroke width are read as plain integers, with defaults of 10 and 0.
		int iTextSize = attrs
				.getAttributeIntValue("http://www.solrelin.cn", ATTR_TEXT_SIZE,
						10);
		boolean bScale = attrs.getAttributeBooleanValue("http://www.solrelin.cn", ATTR_SCALE, false);
		int iStrokeWidth = attrs.getAttributeIntValue(
				"http://www.solrelin.cn", ATTR_STROKE_WIDTH, 0);

		init(context, sText, iStrokeWidth, iTextColor, iEdgeColor, iTextSize, bScale);

		// A drawable id of 0 leaves that side without a drawable.
		int iDrawableLeft = attrs.getAttributeResourceValue(
				"http://www.solrelin.cn", ATTR_DRAWABLE_LEFT, 0);
		int iDrawableTop = attrs.getAttributeResourceValue(
				"http://www.solrelin.cn", ATTR_DRAWABLE_TOP, 0);
		int iDrawableRight = attrs.getAttributeResourceValue(
				"http://www.solrelin.cn", ATTR_DRAWABLE_RIGHT, 0);
		int iDrawableBottom = attrs.getAttributeResourceValue(
				"http://www.solrelin.cn", ATTR_DRAWABLE_BOTTOM, 0);
		int iGravity = attrs.getAttributeIntValue("http://www.solrelin.cn",
				ATTR_TEXT_GRAVITY, Gravity.LEFT);
		int iDrawablePadding = attrs.getAttributeIntValue("http://www.solrelin.cn",
				ATTR_DRAWABLE_PADDING, 0);

		// These calls come after init because they need the child views it creates.
		setCompoundDrawables(iDrawableLeft, iDrawableTop, iDrawableRight,
				iDrawableBottom);
		setTextGravity(iGravity);
		setCompoundDrawablePadding(iDrawablePadding);
	}

	private void init(Context context, String text, int strokeWidth,
			int textColor, int edgeColor, int textSize, boolean scale) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (dm.heightPixels < dm.widthPixels) {
			// With a 1280x720 screen at density 2 and scaling on, fDensity is 720 / 320 = 2.25 and
			// fScale is 1.125.
			if (scale) {
				fDensity = ((float) dm.heightPixels / 320);
			} else {
				fDensity = dm.density;
			}
		} else {
			if (scale) {
				fDensity = ((float) dm.widthPixels / 320);
			} else {
				fDensity = dm.density;
			}
		}
		fScale = fDensity / dm.density;

		// The back copy is added first so it draws beneath the front copy.
		tvBack = new TextView(context);

		tvFront = new TextView(context);

		// Stroke style turns the back copy's glyphs into outlines; its width is a raw pixel value
		// multiplied by fScale.
		tvBack.getPaint().setStyle(Paint.Style.STROKE);
		tvBack.getPaint().setStrokeWidth(strokeWidth * fScale);

		setText(text);
		setTextSize(textSize);
		setTextColor(textColor);
		setEdgeColor(edgeColor);

		addView(tvBack);
		addView(tvFront);
	}

	public void setText(String text) {
		tvBack.setText(text);
		tvFront.setText(text);
	}

	/**
	 * The size is in sp and is multiplied by fScale, so 10 becomes 11.25 in the example above.
	 */
	public void setTextSize(int size) {
		tvBack.setTextSize(size * fScale);
		tvFront.setTextSize(size * fScale);
	}

	public void setTextColor(int color) {
		tvFront.setTextColor(color);
	}

	public void setEdgeColor(int color) {
		tvBack.setTextColor(color);
	}

	public void setCompoundDrawables(int left, int top, int right, int bottom) {
		tvBack.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		tvFront.setCompoundDrawablesWithIntrinsicBounds(left, top, right,
				bottom);
	}

	public void setCompoundDrawablePadding(int pad) {
		// Padding is multiplied by fDensity and cut to an int, so 3 at 2.25 becomes 6 pixels.
		tvBack.setCompoundDrawablePadding((int) (pad * fDensity));
		tvFront.setCompoundDrawablePadding((int) (pad * fDensity));
	}

	public void setShadowLayer(float strokeWidth, float radius, float dx,
			float dy, int color) {
		// The shadow copies tvBack's state at the moment of the call, so later setters do not
		// change it, and each call adds another copy.
		TextView tvShadow = new TextView(getContext().getApplicationContext());
		tvShadow.getPaint().setStyle(Paint.Style.STROKE);
		tvShadow.getPaint().setStrokeWidth(strokeWidth * fScale);
		tvShadow.setTextColor(color);
		// getTextSize returns pixels; with scaledDensity equal to density, 22.5 px / 2.25 * 1.125
		// gives back the 11.25 sp size.
		tvShadow.setTextSize(tvBack.getTextSize() / fDensity * fScale);
		tvShadow.setText(tvBack.getText());
		tvShadow.setGravity(tvBack.getGravity());
		Drawable[] drawables = tvBack.getCompoundDrawables();
		// The plain setter reuses the drawables together with the bounds they already have.
		tvShadow.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
		tvShadow.setCompoundDrawablePadding(tvBack.getCompoundDrawablePadding());
		tvShadow.setShadowLayer(radius * fDensity, dx * fDensity, dy * fDensity,
				color);

		// pad on the side the shadow is cast toward so it is not clipped
		int left = 0, right = 0, top = 0, bottom = 0;
		// With dx = -3 and fDensity 2, right padding is 6 and left padding is 0.
		if (dx < 0) {
			left = 0;
			right = (int) (-dx * fDensity);
		} else {
			left = (int) (dx * fDensity);
			right = 0;
		}

		if (dy < 0) {
			top = 0;
			bottom = (int) (-dy * fDensity);
		} else {
			top = (int) (dy * fDensity);
			bottom = 0;
		}

		tvShadow.setPadding(left, top, right, bottom);
		// Index 0 places the shadow behind both the outline and the fill.
		addView(tvShadow, 0);
	}

	public void setTextGravity(int gravity) {
		tvFront.setGravity(gravity);
		tvBack.setGravity(gravity);
	}

	public String getText() {
		// Both copies always hold the same text, so reading it from the back copy is enough.
		return (String) tvBack.getText();
	}
}
