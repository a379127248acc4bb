/*
 * Stand-in for the maker's legacy.smart.hhr.configuration.parametertype.ParameterIntEnum: an item
 * whose values are listed (<option value view>).
 */
package legacy.smart.hhr.configuration.parametertype;

import java.util.LinkedHashMap;
import java.util.Map;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.ViewValue;

public class ParameterIntEnum extends Parameter {
    /** value (hex) -> shown value */
    public Map<String, ViewValue> listForView = new LinkedHashMap<>();

    public ParameterIntEnum() {
        paramType = TYPE_ENUM;
    }

    @Override
    public ViewValue getActualViewValue() {
        ViewValue v = listForView.get(actualValue);
        return v != null ? v : super.getActualViewValue();
    }
}
