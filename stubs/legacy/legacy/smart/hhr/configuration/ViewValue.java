/*
 * Stand-in for the maker's legacy.smart.hhr.configuration.ViewValue: one value of a parameter and
 * the text shown for it.
 */
package legacy.smart.hhr.configuration;

public class ViewValue {
    private final String value;
    private final String view;

    public ViewValue(String value, String view) {
        this.value = value;
        this.view = view;
    }

    public String getValue() {
        return value;
    }

    public String getView() {
        return view;
    }

    @Override
    public String toString() {
        return view;
    }
}
