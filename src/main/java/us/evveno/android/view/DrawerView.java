/*
 * Implements a drawer that opens and closes by scrolling its parent container: a single tap
 * toggles it, and vertical drags make the container follow the finger. drawerClosed, swipingOpen
 * and the touch start point are shared between onTouchEvent and open/close. open and close also
 * show or hide the view with id keyboardLayout inside the container. They report positions through
 * DrawerListener.onSlide and state through onStateChanged. hide and show switch visibility through
 * close, and onSizeChanged re-applies the current state after every resize.
 */
package us.evveno.android.view;

import android.content.Context;
import androidx.appcompat.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import us.evveno.android.R;

public class DrawerView extends LinearLayoutCompat {
    /**
     * Starts true; changed only by open and close.
     */
    private boolean drawerClosed = true;
    private boolean horizontal = false;
    /**
     * Set true by an upward drag and false by a downward drag while open; it selects which
     * threshold the release uses.
     */
    private boolean swipingOpen;
    /**
     * Raw screen coordinates of the last consumed touch point. Each scroll advances it by the
     * amount applied, so the next move measures only new finger travel.
     */
    private int touchStartX, touchStartY;
    private GestureDetector gestureDetector;
    private DrawerListener drawerListener;

    public DrawerView(Context context) {
        super(context);
        initGestureDetector();
    }

    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    public DrawerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestureDetector();
    }

    protected void initGestureDetector() {
        // A single tap toggles the drawer. Returning true makes onTouchEvent return before any
        // drag handling runs.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapUp(MotionEvent e) {
                if (drawerClosed)
                    open(true);
                else
                    close();
                return true;
            }
        });
        horizontal = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_MASK strips the pointer-index bits. Raw coordinates are used because the view
        // itself moves while the container scrolls.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        boolean result;

        if (gestureDetector.onTouchEvent(event))
            return true;

        ViewGroup container = getDrawerContainer();
        int containerWidth = container.getWidth(), containerHeight = container.getHeight();
        int scrollX = container.getScrollX(), scrollY = container.getScrollY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = x;
                touchStartY = y;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (horizontal) {
                    if (swipingOpen) {
                        if (-scrollX < containerWidth * 0.85)
                            open(true);
                        else
                            close();
                    } else if (!drawerClosed) {
                        if (-scrollX < containerWidth * 0.15)
                            open(true);
                        else
                            close();
                    }
                } else {
                    // On release the drawer snaps fully open or closed. With a container height of
                    // 1000, after an upward drag it opens if less than 850 is still hidden. After
                    // a downward drag on an open drawer, it reopens only if less than 150 is
                    // hidden.
                    if (swipingOpen) {
                        if (-scrollY < containerHeight * 0.85)
                            open(true);
                        else
                            close();
                    } else if (!drawerClosed) {
                        if (-scrollY < containerHeight * 0.15)
                            open(true);
                        else
                            close();
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (horizontal) {
                    int dxTouch = touchStartX - x;
                    // scroll
                    if (dxTouch > 0) {
                        swipingOpen = true;
                        if (drawerClosed) {
                            int marginRight = ((View) container.getParent()).getWidth() - getWidth();
                            if (marginRight <= 0)
                                marginRight = ((View) container.getParent().getParent()).getWidth() - getWidth();
                            container.scrollTo(-marginRight, 0);
                            scrollX = -marginRight;
                            open(false);
                        }
                        if (scrollX < 0) {
                            if (dxTouch > -scrollX)
                                dxTouch = -scrollX;
                            container.scrollBy(dxTouch, 0);
                            touchStartX -= dxTouch;
                        }
                    } else if (dxTouch < 0) {
                        if (!drawerClosed) {
                            swipingOpen = false;
                            int marginRight = containerWidth - getWidth();
                            if (dxTouch > -scrollX-marginRight) {
                                container.scrollBy(dxTouch, 0);
                                touchStartX -= dxTouch;
                            } else {
                                close();
                                touchStartY += scrollX + marginRight;
                            }
                        }
                    }
                } else {
                    int dyTouch = touchStartY - y;
                    // scroll
                    if (dyTouch > 0) {
                        swipingOpen = true;
                        // On the first pull from closed, the container is scrolled down by the
                        // keyboard's height so the keyboard starts out of view and slides up with
                        // the finger. The added height is counted into containerHeight for the
                        // slide offset.
                        if (drawerClosed) {
                            View view = container.findViewById(R.id.keyboardLayout);
                            int keyboardHeight = view != null ? view.getHeight() : 0;
                            if (keyboardHeight == 0 && view != null) {
                                int widthSpec = View.MeasureSpec.makeMeasureSpec(containerWidth, View.MeasureSpec.EXACTLY);
                                // A height spec of 0 is UNSPECIFIED, so the keyboard reports its
                                // natural height at the container's width.
                                view.measure(widthSpec, 0);
                                keyboardHeight = view.getMeasuredHeight();
                            }
                            containerHeight += keyboardHeight;
                            // don't scroll if the keyboard is missing
                            if (keyboardHeight > 0) {
                                container.scrollTo(0, -keyboardHeight);
                                scrollY = -keyboardHeight;
                            }
                            open(false);
                        }
                        // The scroll is clamped to the hidden distance so the container never goes
                        // past 0. For example, with scrollY -300 and a drag of 500, it scrolls by
                        // 300 and ends at 0.
                        if (scrollY < 0) {
                            if (dyTouch > -scrollY)
                                dyTouch = -scrollY;
                            container.scrollBy(0, dyTouch);
                            touchStartY -= dyTouch;
                            if (drawerListener != null) {
                                int drawerTop = getHeight();
                                // This equals the new scrollY plus containerHeight minus the
                                // drawer height. For example, with a new scrollY of -300, a height
                                // of 1000 and a drawer of 200, the offset is 500; it is reported
                                // only when positive.
                                int slideOffset = dyTouch + (scrollY + containerHeight) - drawerTop;
                                if (slideOffset > 0)
                                    drawerListener.onSlide(slideOffset, drawerTop);
                            }
                        }
                    } else if (dyTouch < 0) {
                        // Downward drags matter only while the drawer is open.
                        if (!drawerClosed) {
                            swipingOpen = false;
                            // marginBottom is the space above the drawer. For example, with a
                            // container of 1000 and a drawer of 200 it is 800. At scrollY -700, a
                            // drag of -50 scrolls to -750, but a drag of -150 would pass -800, so
                            // the drawer closes instead.
                            int marginBottom = containerHeight - getHeight();
                            if (dyTouch > -scrollY-marginBottom) {
                                container.scrollBy(0, dyTouch);
                                touchStartY -= dyTouch;
                                if (drawerListener != null) {
                                    // The offset is the scroll remaining before the margin, e.g.
                                    // -750 + 800 = 50.
                                    int slideOffset = container.getScrollY() + marginBottom;
                                    int drawerTop = getHeight();
                                    drawerListener.onSlide(slideOffset, drawerTop);
                                }
                            } else {
                                close();
                                touchStartY += scrollY + marginBottom;
                            }
                        }
                    }
                }
                // Every move is consumed here; down, up and cancel also fall through to the
                // superclass.
                return true;
        }
        result = super.onTouchEvent(event);

        return result;
    }

    protected ViewGroup getDrawerContainer() {
        // The drawer's direct parent is the container that gets scrolled; subclasses can return
        // another view.
        return (ViewGroup) getParent();
    }

    /**
     * With transition true, the container snaps to scroll 0 and the listener gets the final top.
     * With false, used mid-drag, the scroll is left alone and only the state change is reported.
     */
    public void open(boolean transition) {
        drawerClosed = false;
        setKeyboardHidden(drawerClosed);
        View container = getDrawerContainer();
        if (transition)
            container.scrollTo(0, 0);
        if (drawerListener != null) {
            drawerListener.onStateChanged(false);
            if (transition && !horizontal) {
                int containerHeight = container.getHeight();
                int drawerTop;
                int drawerHeight = getHeight();
                int visibility = getVisibility();

                // Laid-out sizes are trusted when the container exceeds the drawer by more than 6
                // and the drawer is taller than 6 or is gone. For example, 1000 and 200 give a top
                // of 800.
                if (containerHeight-drawerHeight > 6 &&
                        (drawerHeight > 6 || visibility == GONE))
                    drawerTop = containerHeight - drawerHeight;
                else { // sizes not laid out yet: measure the keyboard
                    // Otherwise the top is the container height plus the keyboard's measured
                    // height. The drawer height is subtracted only when the drawer did not need
                    // measuring itself; when it did, its measured height is passed as the height.
                    // This branch expects a keyboardLayout view to exist.
                    View view = getDrawerContainer().findViewById(R.id.keyboardLayout);
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.EXACTLY);
                    view.measure(widthSpec, 0);
                    int keyboardHeight = view.getMeasuredHeight();
                    drawerTop = containerHeight + keyboardHeight;

                    if (drawerHeight <= 6 && visibility != GONE) {
                        // Both specs 0 mean UNSPECIFIED, so the drawer reports its natural height.
                        measure(0, 0);
                        drawerHeight = getMeasuredHeight();
                    } else
                        drawerTop -= drawerHeight;
                }
                drawerListener.onSlide(drawerTop, drawerHeight);
            }
        }
    }

    public void close() {
        drawerClosed = true;
        if (drawerListener != null) {
            // A gone drawer reports 0 and 0. Otherwise it reports its measured height, measuring
            // first when that is still 0, before the closed state is sent.
            if (getVisibility() == GONE) {
                drawerListener.onSlide(0, 0);
            } else {
                int drawerTop = getMeasuredHeight();
                if (drawerTop == 0) {
                    measure(0, 0);
                    drawerTop = getMeasuredHeight();
                }
                drawerListener.onSlide(0, drawerTop);
            }
            drawerListener.onStateChanged(true);
        }
        // The keyboard is hidden and the scroll reset after the listener calls, leaving the
        // container at scroll 0.
        setKeyboardHidden(drawerClosed);
        ViewGroup container = getDrawerContainer();
        container.scrollTo(0, 0);
    }

    public void hide() {
        if (getVisibility() != GONE) {
            // The drawer is closed before it goes GONE, so the listener sees the close; the extra
            // onSlide(0, 0) then reports the zero size.
            if (!drawerClosed)
                close();
            setVisibility(View.GONE);
            if (drawerListener != null)
                drawerListener.onSlide(0, 0);
        }
    }

    public void show() {
        if (getVisibility() == GONE) {
            // Visibility is set before close so close measures and reports the drawer's real
            // height rather than 0 and 0.
            setVisibility(View.VISIBLE);
            close();
        }
    }

    protected void setKeyboardHidden(boolean hidden) {
        View container = getDrawerContainer();
        // A missing keyboard view is ignored.
        View view = container.findViewById(R.id.keyboardLayout);
        if (view != null)
            view.setVisibility(hidden ? GONE : VISIBLE);
    }

    public boolean isClosed() {
        return drawerClosed;
    }

    public DrawerListener getDrawerListener() {
        return drawerListener;
    }

    public void setDrawerListener(DrawerListener drawerListener) {
        this.drawerListener = drawerListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Any resize, including the first layout, re-applies the current state so the listener
        // gets fresh sizes; an open drawer is also snapped to scroll 0.
        super.onSizeChanged(w, h, oldw, oldh);
        if (drawerClosed)
            close();
        else
            open(true);
    }

    /**
     * onSlide receives the top and height pairs computed in open, close, hide and dragging.
     * onStateChanged gets true from close and false from open.
     */
    public interface DrawerListener {
        void onSlide (int top, int height);
        void onStateChanged (boolean closed);
    }
}
