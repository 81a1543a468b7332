package formula.units;

import java.util.HashMap;
import java.util.Map;

public class MLength {
    public static final MLength ZERO = new MLength(0, LengthUnit.px);

    public enum LengthUnit {
        em,
        ex,
        px,
        in,
        cm,
        mm,
        pt,
        pc,
        percent,
        dp,
        sp
    }

    private static final Map UNIT_BY_NAME = new HashMap();
    static {
        // Unit names are stored exactly as declared. "percent" is not two characters, so only the
        // "%" branch produces it.
        for (LengthUnit lengthUnit: LengthUnit.values()) {
            UNIT_BY_NAME.put(lengthUnit.name(), lengthUnit);
        }
    }

    private static final Map NAMED_SPACES;
    static {
        NAMED_SPACES = new HashMap();
        NAMED_SPACES.put("veryverythinmathspace", 1f/18); // 1/18th em (0.0555em)
        NAMED_SPACES.put("verythinmathspace", 2f/18); // 2/18th em (0.1111em)
        NAMED_SPACES.put("thinmathspace", 3f/18); // 3/18th em (0.1667em)
        NAMED_SPACES.put("mediummathspace", 4f/18); // 4/18th em (0.2222em)
        NAMED_SPACES.put("thickmathspace", 5f/18); // 5/18th em (0.2778em)
        NAMED_SPACES.put("verythickmathspace", 6f/18); // 6/18th em (0.3333em)
        NAMED_SPACES.put("veryverythickmathspace", 7f/18); // 7/18th em (0.3889em)

        NAMED_SPACES.put("negativeveryverythinmathspace", -1f/18); // negative 1/18th em (0.0555em)
        NAMED_SPACES.put("negativeverythinmathspace", -2f/18); // negative 2/18th em (0.1111em)
        NAMED_SPACES.put("negativethinmathspace", -3f/18); // negative 3/18th em (0.1667em)
        NAMED_SPACES.put("negativemediummathspace", -4f/18); // negative 4/18th em (0.2222em)
        NAMED_SPACES.put("negativethickmathspace", -5f/18); // negative 5/18th em (0.2778em)
        NAMED_SPACES.put("negativeverythickmathspace", -6f/18); // negative 6/18th em (0.3333em)
        NAMED_SPACES.put("negativeveryverythickmathspace", -7f/18); // negative 7/18th em (0.3889em)
        NAMED_SPACES.put("infinity", Float.POSITIVE_INFINITY);
    }

    final float value;
    final LengthUnit unit;

    public MLength(float value, LengthUnit unit) {
        this.value = value;
        this.unit = unit;
    }
    public float getValue() {
        return value;
    }
    public LengthUnit getUnit() {
        return unit;
    }

    public MLength(String maLength) {
        // Named spaces are checked first and matched case-sensitively. They are stored in em, and
        // "infinity" gives positive infinity em.
        if (MLength.NAMED_SPACES.containsKey(maLength)) {
            // named mathspaces
            this.unit = LengthUnit.em;
            this.value = (float) NAMED_SPACES.get(maLength);
        } else if (maLength.endsWith("%")) {
            this.unit = LengthUnit.percent;
            // "50%" gives value 50 with unit percent.
            this.value = Float.parseFloat(maLength.substring(0, maLength.length() - 1));
        } else {
            LengthUnit u = null;
            // Only a two-character lowercase suffix is tried: "12px" gives 12 px and "1.5em" gives
            // 1.5 em. Shorter strings fall through to a plain number.
            if (maLength.length() >= 2) {
                String lastTwo = maLength.substring(maLength.length() - 2);
                u = (LengthUnit) UNIT_BY_NAME.get(lastTwo);
            }

            if (u != null) {
                this.unit = u;
                this.value = Float.parseFloat(maLength.substring(0, maLength.length() - 2));
            } else {
                // a plain number is taken as a fraction and stored as a percentage
                this.unit = LengthUnit.percent;
                // "0.5" gives 50 percent. Text that is not a number throws NumberFormatException.
                this.value = 100 * Float.parseFloat(maLength);
            }
        }
    }
}
