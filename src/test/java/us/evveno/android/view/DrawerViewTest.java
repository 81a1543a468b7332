package us.evveno.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.evveno.android.R;

@RunWith(RobolectricTestRunner.class)
public class DrawerViewTest {

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 5, 5, 0);
        view.onTouchEvent(down);
        view.onTouchEvent(up);
    }

    @Test
    public void tapOpensAndClosesTheDrawerWithItsKeyboard() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout container = new FrameLayout(context);
        DrawerView drawer = new DrawerView(context);
        View keyboard = new View(context);
        keyboard.setId(R.id.keyboardLayout);
        container.addView(drawer);
        container.addView(keyboard);

        tap(drawer);
        assertFalse(drawer.isClosed());
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        tap(drawer);
        assertTrue(drawer.isClosed());
        assertEquals(View.GONE, keyboard.getVisibility());
    }
}
