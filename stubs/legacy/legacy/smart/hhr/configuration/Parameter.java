/*
 * Stand-in for the maker's legacy.smart.hhr.configuration.Parameter: one configuration item of a
 * product, read from its ConfigRepository XML (<parameter code name context type default
 * protection centralized sendToDevice>). Values are upper-case hex for FRS products.
 */
package legacy.smart.hhr.configuration;

public abstract class Parameter {
    /** Type codes: 0 raw hex, 1 enumeration, 10 hex shown as decimal. */
    public static final int TYPE_HEX = 0, TYPE_ENUM = 1, TYPE_DECIMAL = 10;
    /** Item of a museo (HHS) product. */
    public boolean museo;
    protected String code = "";
    protected String name = "";
    protected String context = "";
    protected String protection = "";
    protected String defaultValue;
    protected String actualValue;
    protected int paramType = TYPE_HEX;
    protected boolean centralized;
    protected boolean sendToDevice = true;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The name shown to the user. */
    public String getNameLang() {
        return name;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    /** "SECURE" for restricted items; never null. */
    public String getProtection() {
        return protection;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getActualValue() {
        return actualValue;
    }

    public void setActualValue(String actualValue) {
        this.actualValue = actualValue;
    }

    /** The actual value with its shown text. */
    public ViewValue getActualViewValue() {
        return new ViewValue(actualValue, actualValue);
    }

    public int getParamType() {
        return paramType;
    }

    public boolean isCentralized() {
        return centralized;
    }

    public boolean isSendToDevice() {
        return sendToDevice;
    }
}
