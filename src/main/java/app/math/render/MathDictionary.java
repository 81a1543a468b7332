package app.math.render;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

/**
 * Operator dictionary read from R.xml.app_config (AppFlags.loadXmlConfig). Only the constructor
 * AppFlags calls is here so that the services build compiles; the display work reads the entries.
 */
public class MathDictionary {
    private final Resources resources;
    private final XmlResourceParser parser;

    public MathDictionary(Resources resources, XmlResourceParser parser) {
        this.resources = resources;
        this.parser = parser;
    }
}
