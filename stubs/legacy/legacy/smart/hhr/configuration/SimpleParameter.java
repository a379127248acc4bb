/*
 * Stand-in for the maker's legacy.smart.hhr.configuration.SimpleParameter: a plain (hex) item;
 * new ones are sent to the device and have no default.
 */
package legacy.smart.hhr.configuration;

public class SimpleParameter extends Parameter {
}
