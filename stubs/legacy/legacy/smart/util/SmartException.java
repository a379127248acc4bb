// Stands in for the maker's shared library (legacy.smart): an error whose message is shown to the user.
package legacy.smart.util;

public class SmartException extends Exception {

    public SmartException(String message) {
        super(message);
    }
}
