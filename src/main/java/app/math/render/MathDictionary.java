package app.math.render;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import us.evveno.android.R;

/**
 * The operator dictionary: the spacing, stretching and other properties of each operator in each
 * form, read from the operator elements of an XML resource.
 */
public class MathDictionary {

	private final Map entries = new HashMap();

	public MathDictionary(Resources res, XmlResourceParser parser) {
		try {
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG && "operator".equals(parser.getName())) {
					AttributeSet set = Xml.asAttributeSet(parser);
					TypedArray a = res.obtainAttributes(set, R.styleable.MathOperator);
					try {
						String text = a.getString(R.styleable.MathOperator_mo_text);
						OperatorBox.Form form = OperatorBox.Form.values()[a.getInt(
								R.styleable.MathOperator_mo_form, OperatorBox.Form.Infix.ordinal())];
						entries.put(key(text, form), new TokenAttributes(a));
					} finally {
						a.recycle();
					}
				}
			}
		} catch (XmlPullParserException | IOException e) {
			Log.e("MathDictionary", "Bad operator dictionary", e);
		} finally {
			parser.close();
		}
	}

	private static String key(String text, OperatorBox.Form form) {
		return form.ordinal() + text;
	}

	/**
	 * Returns a copy of the entry for the text in the given form. Without one, the MathML order is
	 * tried: infix, then postfix, then prefix; an operator not in the dictionary gets the defaults.
	 */
	public TokenAttributes tokenAttributes(String text, OperatorBox.Form form) {
		TokenAttributes found = (TokenAttributes) entries.get(key(text, form));
		if (found == null)
			found = (TokenAttributes) entries.get(key(text, OperatorBox.Form.Infix));
		if (found == null)
			found = (TokenAttributes) entries.get(key(text, OperatorBox.Form.Postfix));
		if (found == null)
			found = (TokenAttributes) entries.get(key(text, OperatorBox.Form.Prefix));
		if (found == null)
			return new TokenAttributes();
		try {
			return (TokenAttributes) found.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public TokenAttributes lookup(String text, OperatorBox.Form form) {
		return tokenAttributes(text, form);
	}
}
