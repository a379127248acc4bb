// Stands in for the maker's shared library (legacy.smart): progress reporting of long tasks.
package legacy.smart.util;

public interface ProgressMonitorInterface {

    void setCurrent(String status, int current);

    void setCurrent(String status);

    /** True once the user asked to stop. */
    boolean isStopped();

    boolean isConsole();
}
