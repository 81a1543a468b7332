/*
 * Pairs a value with a list of extra forms shown beside it, such as a mixed fraction or an angle
 * in another unit. The list affects printing and equalsValue. Signum, approximation, hashing and
 * all arithmetic go to the wrapped value, so arithmetic results are plain values without the extra
 * forms. Printing writes {value, form, …} when the list is non-empty and the bare value otherwise.
 * The fraction and measured-quantity constructors build the list themselves.
 */
package calc.expr;

import config.Derivation;
import eval.Node;
import expr.Expression;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import measure.AngleMeasure;
import measure.Measure;
import measure.MeasureType;
import measure.MeasuredQuantity;

public class UnitValue extends Expr
{
    protected Expr value;
    /**
     * Elements must be Expression instances, since appendTo and format cast each one.
     */
    protected List units;

    public Expr getValue()
    {
        return this.value;
    }

    @Override
    public Derivation getInfo()
    {
        return null;
    }

    public UnitValue(Expr value,
                     List units)
    {
        this.value = value;
        this.units = units;
    }

    @Override
    public int signum()
    {
        return this.value.signum();
    }

    @Override
    public boolean isSameValue(Expr other)
    {
        if (other instanceof UnitValue)
        {
            Expr otherValue = ((UnitValue)other).value;
            return this.value.isSameValue(otherValue);
        }
        // A bare operand is compared with the inner value, so a UnitValue matches its own
        // unwrapped number.
        return this.value.isSameValue(other);
    }

    @Override
    public boolean isApproximate()
    {
        return value.isApproximate();
    }

    @Override
    public Expr multiply(Expr other)
    {
        return this.value.multiply(other);
    }

    @Override
    public Expr negate()
    {
        return this.value.negate();
    }

    @Override
    public Expr pow(Expr other)
    {
        return this.value.pow(other);
    }

    @Override
    public Expr subtract(Expr other)
    {
        return this.value.subtract(other);
    }

    @Override
    public Expr coerceTo(Expr other)
    {
        return this.value.coerceTo(other);
    }

    @Override
    public Expr add(Expr other)
    {
        return this.value.add(other);
    }

    @Override
    public Expr divide(Expr expr)
    {
        return this.value.divide(expr);
    }

    @Override
    public boolean equalsValue(Expr expr)
    {
        if (expr instanceof UnitValue)
        {
            UnitValue unitValue = (UnitValue)expr;
            // Only the number of extra forms and the wrapped value are compared, so two lists of
            // equal length with different forms still count as equal.
            if (this.units.size() != unitValue.units.size())
            {
                return false;
            }
            if (!this.value.equalsValue(unitValue.value))
            {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void appendTo(StringBuilder builder,
                         int rightPrecedence)
    {
        if (this.units.size() > 0)
        {
            builder.append('{');
            // Inside braces, the value and forms are written at level 11 whatever the caller's
            // precedence.
            this.value.appendTo(builder, 11);
            Iterator iterator = this.units.iterator();
            while (iterator.hasNext())
            {
                Node unitValue = (Expression)iterator.next();
                builder.append(',');
                unitValue.appendTo(builder, 11);
            }
            builder.append('}');
        }
        else
        {
            // Without extra forms the wrapper is invisible, and the caller's precedence passes
            // straight through.
            this.value.appendTo(builder, rightPrecedence);
        }
    }

    public List getUnits()
    {
        return this.units;
    }

    @Override
    public int hashCode()
    {
        return this.value.hashCode();
    }

    @Override
    public String format(boolean formatted)
    {
        if (this.units.size() > 0)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            builder.append(this.value.format(formatted));
            for (Iterator localIterator = this.units.iterator();
                 localIterator.hasNext(); )
            {
                Node option = (Expression)localIterator.next();
                // format separates items with a comma and a space, whereas appendTo uses a bare
                // comma.
                builder.append(", ");
                builder.append(option.format(formatted));
            }
            builder.append("}");
            return builder.toString();
        }
        return this.value.format(formatted);
    }

    public UnitValue(Fraction value)
    {
        BigInteger integerValue = value.getIntegerPart();

        // A mixed fraction is stored as a plain Fraction with the same numerator and denominator,
        // so the mixed form appears only in the list.
        if (value instanceof MixedFraction)
        {
            // Copy as normal fraction
            this.value = new Fraction(value.numerator, value.denominator);
        }
        else
        {
            this.value = value;
        }

        this.units = new ArrayList();
        // The mixed form is listed only when the integer part is non-zero and the numerator's
        // absolute value is at least that integer part; a fraction whose integer part is zero gets
        // no extra form.
        if (integerValue.signum() != 0
            && value.getNumerator().abs().compareTo(integerValue) >= 0)
        {
            this.units.add(new MixedFraction(value));
        }
    }

    public UnitValue(MeasuredQuantity quantity)
    {
        this.value = quantity;
        this.units = new ArrayList();
        // Extra forms are added only for enabled angle quantities: unit group 0 lists the degree
        // form and group 1 the radian form. Any other quantity gets an empty list.
        if (quantity.isEnabled())
        {
            Measure type = quantity.getMeasure();
            if (type.getMeasureType() == MeasureType.Angle)
            {
                if (type.getUnitGroup() == 0)
                {
                    // Also show the angle in degrees
                    this.units.add(quantity.convertTo(AngleMeasure.DEGREE));
                }
                else if (type.getUnitGroup() == 1)
                {
                    // Also show the angle in radians
                    this.units.add(quantity.convertTo(AngleMeasure.RADIAN));
                }
            }
        }
    }
}
