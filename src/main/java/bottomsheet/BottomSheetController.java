package bottomsheet;

import android.view.View;

import androidx.activity.OnBackPressedCallback;

import app.startup.KeyboardStateController;

import us.evveno.android.view.KeyboardSwitchView;

/**
 * Shows and hides the keyboard sheet (the keyboard and its layout tabs) and keeps the tabs and
 * the keyboard controller on the same layout. While the sheet shows, back hides it. The listener
 * hears the height the sheet covers and the height of the navigation bar inset below it.
 */
public class BottomSheetController implements KeyboardStateController.KeyboardListener {

    public interface Listener {
        /**
         * @param position the height the shown sheet covers, 0 when hidden
         * @param rightPosition the height of the navigation bar inset
         */
        void setCursorPosition(int position, int rightPosition);
    }

    private final View sheet;
    private final KeyboardSwitchView switchView;
    private KeyboardStateController keyboardController;
    private Listener listener;
    private View navBarInset;
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            hide();
        }
    };

    public BottomSheetController(View sheet, KeyboardSwitchView switchView) {
        this.sheet = sheet;
        this.switchView = switchView;
        if (switchView != null) {
            switchView.setKeyboardOwner(this);
        }
        backCallback.setEnabled(isShown());
        sheet.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> notifyHeights());
    }

    public void setKeyboardController(KeyboardStateController keyboardController) {
        this.keyboardController = keyboardController;
        keyboardController.setListener2(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setNavBarInset(View navBarInset) {
        this.navBarInset = navBarInset;
        navBarInset.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> notifyHeights());
    }

    public OnBackPressedCallback getBackCallback() {
        return backCallback;
    }

    private boolean isShown() {
        return sheet.getVisibility() == View.VISIBLE;
    }

    private void show() {
        sheet.setVisibility(View.VISIBLE);
        backCallback.setEnabled(true);
        notifyHeights();
    }

    private void hide() {
        sheet.setVisibility(View.GONE);
        backCallback.setEnabled(false);
        notifyHeights();
    }

    private void notifyHeights() {
        if (listener != null) {
            int inset = navBarInset == null ? 0 : navBarInset.getHeight();
            listener.setCursorPosition(isShown() ? sheet.getHeight() : 0, inset);
        }
    }

    // KeyboardStateController.KeyboardListener

    /**
     * A tab was chosen or the controller switched layouts: both follow.
     */
    @Override
    public void onKeyChanged(int keyboardCode) {
        if (switchView != null) {
            switchView.setSelected(keyboardCode);
        }
        if (keyboardController != null) {
            keyboardController.selectCycleIndex(keyboardCode);
        }
    }

    /**
     * The system keyboard is hidden: the sheet shows.
     */
    @Override
    public void onHide() {
        show();
    }

    /**
     * The system keyboard shows, or the keyboard closed: the sheet hides.
     */
    @Override
    public void onShow() {
        hide();
    }

    @Override
    public KeyboardStateController getKeyboard() {
        return keyboardController;
    }

    /**
     * Back to the first layout.
     */
    @Override
    public void onReset() {
        onKeyChanged(0);
    }
}
