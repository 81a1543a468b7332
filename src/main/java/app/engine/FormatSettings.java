/*
 * Holds the mutable, serializable options that control how results are formatted and rendered.
 * These cover angle unit, complex and number notation, precision and digit limits, rounding, the
 * simplify, expand and visibility flags, an expression and variable, and two RenderState presets.
 * Nested enums name the choices, and two of them parse a one-letter code. Fields start at their
 * declared defaults or the ones set in the no-argument constructor. After that, only plain getters
 * and setters touch them, with no validation and no checks between fields.
 */
package app.engine;

import app.text.RenderState;

import java.io.Serializable;

public class FormatSettings implements Serializable {

    public enum OutputFormat {
        TEXT,
        // Unicode
        UTF,
        // MathML format
        MATHML,
        NONE
    }

    public enum NumberNotation {
        AUTO,
        DECIMAL,
        ENGINEERING,
        SCIENTIFIC,
        BINARY,
        OCTAL,
        HEXADECIMAL;

        /**
         * Matches the letter in any case: S, E and D give scientific, engineering and decimal. Any
         * other text, including the full names of other constants such as "HEXADECIMAL", falls
         * back to AUTO. A null argument throws NullPointerException at toUpperCase.
         */
        public static NumberNotation parse(String s) {
            NumberNotation n = AUTO;
            switch (s.toUpperCase()) {
                case "S":
                    n = SCIENTIFIC;
                    break;
                case "E":
                    n = ENGINEERING;
                    break;
                case "D":
                    n = DECIMAL;
                    break;
            }
            return n;
        }
    }

    public enum ComplexFormat {
        AUTO,
        RECT,
        POLAR
    }

    public enum AngleUnit {
        RADIANS,
        DEGREES;

        /**
         * Only "D" in either case selects DEGREES, so every other string, "R" included, leaves the
         * RADIANS default. A null argument throws NullPointerException.
         */
        public static AngleUnit parse(String s) {
            AngleUnit result = RADIANS;
            s = s.toUpperCase();
            if (s.equals("R")) {
                result = RADIANS;
            } else if (s.equals("D")) {
                result = DEGREES;
            }
            return result;
        }
    }

    public enum Toggle {
        OFF,
        ON
    }

    public enum Sign {
        NEG,
        POS
    }

    public enum RoundingMode2 {
        OFF, CEILING, FLOOR, HALFDOWN, HALFTOEVEN, HALFTOINFINITY, HALFTOODD,
        HALFTOZERO, HALFUP, TRUNCATE
    }

    private AngleUnit angleUnit;
    private ComplexFormat complexFormat;
    private NumberNotation numberNotation;
    private Toggle toggle;
    private Sign sign;
    /**
     * Stays TEXT unless the OutputFormat constructor replaces it.
     */
    private OutputFormat outputFormat = OutputFormat.TEXT;

    /**
     * Has no initializer and so starts at 0, unlike decimalPlaces at 16 and significantDigits at
     * 17.
     */
    private int precision;
    private int decimalPlaces = 16;
    private int significantDigits = 17;
    private RoundingMode2 roundingMode = RoundingMode2.OFF;
    private boolean simplify = true;
    private boolean expand = false;
    private boolean rounded = false;
    private boolean hidden = false;
    private boolean visible = true;
    private boolean grouped = false;

    private String expression;
    private String variable;

    /**
     * Display and edit each get their own preset, built with complementary flag patterns.
     * editSettings has a getter but no setter, so only displaySettings can be replaced as a whole.
     */
    private RenderState displaySettings = new RenderState(
            true, false, true, true, true);
    private RenderState editSettings = new RenderState(
            false, true, false, false, false);

    /**
     * Sets the enum options that have no field initializer, while outputFormat keeps its TEXT
     * default.
     */
    public FormatSettings() {
        super();
        angleUnit = AngleUnit.RADIANS;
        complexFormat = ComplexFormat.AUTO;
        numberNotation = NumberNotation.AUTO;
        toggle = Toggle.OFF;
        sign = Sign.POS;
    }

    /**
     * Runs the no-argument constructor first so that every other default is in place, then
     * overrides only the output format.
     */
    public FormatSettings(OutputFormat output) {
        this();
        this.outputFormat = output;
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    public void setNumberNotation(NumberNotation numberNotation) {
        this.numberNotation = numberNotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setToggle(Toggle toggle) {
        this.toggle = toggle;
    }

    public void setSign(Sign sign) {
        this.sign = sign;
    }

    public void setSignificantDigits(int significantDigits) {
        this.significantDigits = significantDigits;
    }

    public void setRoundingMode(RoundingMode2 roundingMode) {
        this.roundingMode = roundingMode;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public void setSimplify(boolean simplify) {
        this.simplify = simplify;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public void setAngleUnit(AngleUnit angleUnit) {
        this.angleUnit = angleUnit;
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
    }

    public void setComplexFormat(ComplexFormat complexFormat) {
        this.complexFormat = complexFormat;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * Stores the given reference itself, so a null here makes getDisplaySettings return null.
     */
    public void setDisplaySettings(RenderState settings) {
        this.displaySettings = settings;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public ComplexFormat getComplexFormat() {
        return complexFormat;
    }

    public String getExpression() {
        return expression;
    }

    public String getVariable() {
        return variable;
    }

    public int getPrecision() {
        return precision;
    }

    public RenderState getDisplaySettings() {
        return displaySettings;
    }

    public NumberNotation getNumberNotation() {
        return numberNotation;
    }

    public Toggle getToggle() {
        return toggle;
    }

    public Sign getSign() {
        return sign;
    }

    public RenderState getEditSettings() {
        return editSettings;
    }

    public int getSignificantDigits() {
        return significantDigits;
    }

    public RoundingMode2 getRoundingMode() {
        return roundingMode;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public AngleUnit getAngleUnit() {
        return angleUnit;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isGrouped() {
        return grouped;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSimplify() {
        return simplify;
    }

    public boolean isExpand() {
        return expand;
    }

    public boolean isRounded() {
        return rounded;
    }

}
