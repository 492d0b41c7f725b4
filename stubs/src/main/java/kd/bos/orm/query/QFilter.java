// Stand-in for the host's query filter: "=" and "like" (% wildcard) on one property.
// A referenced object compares by its id; values compare as text.
package kd.bos.orm.query;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject object) {
        String actual = text(object.get(property));
        // Only "=" and "like" are handled here, and any other compare throws, whereas the
        // platform's QFilter also accepts operators such as ">" and "in".
        switch (cp) {
            case "=":
                return actual != null && actual.equals(text(value));
            case "like":
                String regex = "\\Q" + String.valueOf(value).replace("%", "\\E.*\\Q") + "\\E";
                return actual != null && Pattern.compile(regex, Pattern.DOTALL).matcher(actual).matches();
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : String.valueOf(value);
    }
}
