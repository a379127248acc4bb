// Stand-in for the maker's legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent: what UsbHidTask reports.
package legacy.smart.hhr.upfirmware.linear;

public interface UsbHidFindEvent {

    void hidFound(String pid);

    void hidLose();
}
