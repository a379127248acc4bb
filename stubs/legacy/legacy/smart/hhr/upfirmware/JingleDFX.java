// Stand-in for the maker's legacy.smart.hhr.upfirmware.JingleDFX: one jingle of a DFX package.
package legacy.smart.hhr.upfirmware;

public class JingleDFX {

    /** Name of the WAV file in the package. */
    public String wavName;
    /** Absolute path of the unpacked WAV file. */
    public String file;
    /** Name the jingle gets on the scanner. */
    public String sapName;
}
