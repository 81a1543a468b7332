/*
 * Routes key and swipe events from a KeyboardView to a Settings listener. onKey sends the special
 * negative codes to local actions and everything else through typeCharacter to onText, which
 * forwards to the listener. Layout cycling steps through cycleCodes by position and asks the view
 * to switch mode. Until setListener is called, text, close and cursor events have no effect.
 */
package us.evveno.android.kbd;

import resources2.Settings;

/**
 * Controller for the keyboard view.
 */
public abstract class KeyboardController implements KeyboardView.KeyboardActionListener {
	protected KeyboardView view;
	protected Keyboard keyboard;
	protected int[] cycleCodes;
	/**
	 * Position in cycleCodes of the active layout. -1 means none, so the first forward cycle lands
	 * on index 0.
	 */
	protected int currentIndex = -1;
	
	public KeyboardController(KeyboardView view, int[] cycleCodes) {
		this.view = view;
		this.cycleCodes = cycleCodes;
		view.setOnKeyboardActionListener(this);
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void onKey(int primaryCode, String keyName) {
		if (primaryCode == -5) {
			requestClose();
		} else if (primaryCode == -1) {
			toggleShift();
		} else if (primaryCode == -3) { 
			redraw();
		} else if (primaryCode == -2) {
			cycleLayout(true);
		} else if (primaryCode == -7){ 
			moveCursor(-1);
		} else if (primaryCode == -8) { 
			moveCursor(1);
		} else if (primaryCode == 10 && listener != null && listener.isReady()) {
			// consumed by the listener
		} else {
			typeCharacter(primaryCode);
		}
	}
	
	private void requestClose() {
    	if (listener != null)
    		listener.isClosed();
	}

	private void typeCharacter(int primaryCode) {
		// Shift only uppercases this one character. It is not cleared after typing, so it stays on
		// until toggled.
		if (view.isShifted()) {
			primaryCode = Character.toUpperCase(primaryCode);
		}
		onText(String.valueOf((char)primaryCode), 1, false);
	}

	private void redraw() {
		view.release();
	}

	private void moveCursor(int dir) {
		if (listener != null)
			listener.hasFlag(dir);
	}

	/**
     * Swipe from right to left for previous keyboard layout
     */
	@Override
	public void onSwipeLeft() {
		cycleLayout(false);
	}

	/**
     * Swipe from left to right for next keyboard layout
     */
	@Override
	public void onSwipeRight() {
		cycleLayout(true);
	}
	
	private void cycleLayout(boolean next) {
		if (cycleCodes == null || cycleCodes.length <= 0) {
			return;
		}
		// Wraps in both directions. With three codes, index 0 goes to 1 forward and to (3+0-1)%3 =
		// 2 backward. Starting from -1, forward gives 0.
		int currentIndex = next? (this.currentIndex + 1)%cycleCodes.length : (cycleCodes.length + this.currentIndex - 1)%cycleCodes.length;
		selectCycleIndex(currentIndex);
	}
	
	public void selectCycleIndex(int currentIndex) {
		if (cycleCodes == null || currentIndex >= cycleCodes.length) {
			return;
		}
		this.currentIndex = currentIndex;
		int nextLayout = cycleCodes[currentIndex];
		switchKeyboard(nextLayout);
	}

	private void switchKeyboard(int keyboardCode) {
		view.setKeyboardMode(keyboardCode);
		view.release();
		keyboard = view.getKeyboard();
		if (cycleCodes == null)
			return;
		// Re-derives the index from the code itself. A mode that is not in the cycle leaves it at
		// -1, and if a code appears twice the last matching position wins.
		currentIndex = -1;
		for (int i = 0; i < cycleCodes.length; i++) {
			if (cycleCodes[i] == keyboardCode)
				currentIndex = i;
		}
	}

	@Override
	public void onText(String text, int offset, boolean replace) {
		if (listener != null)
			listener.configure(text, offset, replace);
	}
	
	private void toggleShift() {
		view.updateShift(!view.isShifted());
	}
	
	@Override
	public void onSwipeDown() {
	}

	@Override
	public void onSwipeUp() {
	}
	
	private Settings listener;
	
	public void setListener(Settings listener) {
		this.listener = listener;
	}
}
