package app.expr3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.evveno.android.R;

@RunWith(RobolectricTestRunner.class)
public class MathConfigTest {

	@Test
	public void themesGiveTheirColoursAndSizes() {
		Context context = RuntimeEnvironment.getApplication();
		MathConfig light = MathConfig.fromStyleResource(context, R.style.MathStyle_Light);
		MathConfig dark = MathConfig.fromStyleResource(context, R.style.MathStyle_Dark);
		assertEquals(ContextCompat.getColor(context, R.color.math_background), light.backgroundColor);
		assertEquals(0, light.gridColor);
		assertEquals(ContextCompat.getColor(context, R.color.math_background_dark), dark.backgroundColor);
		assertEquals(ContextCompat.getColor(context, R.color.math_text_dark), dark.textColor);
		assertEquals(context.getResources().getDimension(R.dimen.math_text_size), dark.baseSize, 0f);
		assertNotNull(dark.placeholder);
	}
}
