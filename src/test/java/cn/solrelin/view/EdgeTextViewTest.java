/*
 * Robolectric tests of EdgeTextView, which stacks a stroked back TextView under a filled front one
 * showing the same text. Whether it is inflated from a layout or built in code, both layers must
 * share text, size, gravity, drawable and padding, with the edge colour on the back and the fill
 * colour on the front. setShadowLayer inserts a third layer behind both of them.
 */
package cn.solrelin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * 360 by 640 dp at xhdpi is 720 by 1280 px at density 2, the numbers the expected scale values
 * rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EdgeTextViewTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final Resources res = context.getResources();

	// 720 px across at density 2: isScale gives a density of 720 / 320 = 2.25, a scale of 1.125
	@Test
	public void layoutAttributesReachStrokeAndFillAlike() {
		EdgeTextView view = (EdgeTextView) LayoutInflater.from(context)
				.inflate(res.getIdentifier("edge_text", "layout", context.getPackageName()), null);
		assertEquals(2, view.getChildCount());
		TextView back = (TextView) view.getChildAt(0);
		TextView front = (TextView) view.getChildAt(1);

		assertEquals("Score", view.getText());
		assertEquals("Score", front.getText().toString());
		assertEquals(Paint.Style.STROKE, back.getPaint().getStyle());
		// The layout's stroke width of 3 times the 1.125 scale gives 3.375.
		assertEquals(3 * 1.125f, back.getPaint().getStrokeWidth(), 1e-4f);
		assertEquals(res.getColor(res.getIdentifier("edge", "color", context.getPackageName())), back.getCurrentTextColor());
		assertEquals(res.getColor(res.getIdentifier("fill", "color", context.getPackageName())), front.getCurrentTextColor());
		for (TextView tv : new TextView[] {back, front}) {
			// A size of 20 times the 1.125 scale, converted at density 2, gives 45 px on both
			// layers.
			assertEquals(20 * 1.125f * 2, tv.getTextSize(), 1e-3f);
			assertEquals(Gravity.CENTER, tv.getGravity());
			assertNotNull(tv.getCompoundDrawables()[0]);
			assertEquals(9, tv.getCompoundDrawablePadding());
		}

		// The shadow layer goes in at index 0 and pushes the stroke layer to 1. Its radius of 4.5
		// and dy of -2.25 match 2 and -1 times the 2.25 density.
		view.setShadowLayer(2, 2, 1, -1, Color.BLACK);
		assertEquals(3, view.getChildCount());
		assertSame(back, view.getChildAt(1));
		TextView shadow = (TextView) view.getChildAt(0);
		assertEquals("Score", shadow.getText().toString());
		assertEquals(back.getTextSize(), shadow.getTextSize(), 1e-3f);
		assertEquals(2 * 2.25f, shadow.getShadowRadius(), 1e-4f);
		assertEquals(-2.25f, shadow.getShadowDy(), 1e-4f);
	}

	// a literal text colour, and no edge colour: white
	@Test
	public void layoutTakesLiteralAndAbsentColours() {
		EdgeTextView view = (EdgeTextView) LayoutInflater.from(context)
				.inflate(res.getIdentifier("edge_text_literal", "layout", context.getPackageName()), null);
		assertEquals(Color.WHITE, ((TextView) view.getChildAt(0)).getCurrentTextColor());
		assertEquals(Color.GREEN, ((TextView) view.getChildAt(1)).getCurrentTextColor());
	}

	@Test
	public void codeConstructorAndSettersKeepBothLayersAlike() {
		// Built in code, the stroke width of 2 stays as given, unlike the layout's scaled value.
		// The colour before the last is the back (edge) colour and the one before it the front
		// colour.
		EdgeTextView view = new EdgeTextView(context, "Go", 2, Color.WHITE, Color.BLACK, 12);
		TextView back = (TextView) view.getChildAt(0);
		TextView front = (TextView) view.getChildAt(1);
		assertEquals(Color.BLACK, back.getCurrentTextColor());
		assertEquals(Color.WHITE, front.getCurrentTextColor());
		assertEquals(2f, back.getPaint().getStrokeWidth(), 0f);

		view.setText("Again");
		// setTextSize(16) gives 32 px on both layers: the density of 2 applies, but not the 1.125
		// scale of the layout path.
		view.setTextSize(16);
		assertEquals("Again", view.getText());
		assertEquals("Again", front.getText().toString());
		assertEquals(32f, back.getTextSize(), 1e-3f);
		assertEquals(32f, front.getTextSize(), 1e-3f);
	}
}
