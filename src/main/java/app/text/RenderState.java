package app.text;

import java.io.Serializable;

/**
 * The five rendering switches a FormatSettings carries for display and for editing.
 * Only the constructor FormatSettings calls is here so that the services build compiles; the
 * display work (app.text writer) gives the switches their names and readers.
 */
public class RenderState implements Serializable {
    private final boolean[] switches;

    public RenderState(boolean s0, boolean s1, boolean s2, boolean s3, boolean s4) {
        switches = new boolean[]{s0, s1, s2, s3, s4};
    }
}
