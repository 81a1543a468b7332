package app.text;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Hands each element to callbacks: a token element as one onElement call with its text, an open
 * element as onElement with null text, and its close as onElement with "/" and its tag.
 */
public class CallbackMathMLBuilder extends MathMLBuilder {

	public interface Callbacks {
		void onStart();

		void onElement(String tag, Map attrs, String content);
	}

	private final Callbacks callbacks;
	private final Deque<String> open = new ArrayDeque<>();

	public CallbackMathMLBuilder(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public void start() {
		open.clear();
		callbacks.onStart();
	}

	@Override
	public void open(String tag, Map attrs) {
		open.push(tag);
		callbacks.onElement(tag, attrs, null);
	}

	@Override
	public void token(String tag, Map attrs, String text) {
		callbacks.onElement(tag, attrs, text);
	}

	@Override
	public void close() {
		callbacks.onElement("/" + open.pop(), null, null);
	}
}
