/*
 * Bundles the settings of a 2D graph request. The constructor fixes start, end and step as
 * unparsed strings, along with the output format. The flags printSpecials, printTails and shifted
 * stay mutable and read false, 0 and false until a caller assigns them.
 */
package app.engine;

public class Graph2DOptions {
    public final String end;
    public final FormatSettings.OutputFormat format;
    public final String start;
    public final String step;
    public boolean printSpecials;
    public int printTails;
    public boolean shifted;

    public Graph2DOptions(String start, String end, String step, FormatSettings.OutputFormat format) {
        this.start = start;
        this.end = end;
        this.step = step;
        this.format = format;
    }

    public String toString() {
        String start = this.start;
        String end = this.end;
        String step = this.step;
        FormatSettings.OutputFormat format = this.format;
        boolean printSpecials = this.printSpecials;
        int printTails = this.printTails;
        boolean shifted = this.shifted;
        return "Graph2DOptions [start=" + start + ", end=" + end + ", step=" + step + ", format=" + format + ", printSpecials=" + printSpecials + ", printTails=" + printTails + ", shifted=" + shifted + "]";
    }
}
