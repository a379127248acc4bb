/*
 * Stand-in for the maker's legacy.smart.hhr.readimage2D.ImageReadyAction: what the image task hands
 * to its page (images, preview frames, errors).
 */
package legacy.smart.hhr.readimage2D;

public interface ImageReadyAction {

    /** A complete still image: an image file, or raw grey pixels for format raw. */
    void addImage(byte[] data, ReadImageTaskMuseo.ImageInfo info);

    /** One preview frame. */
    void updateVideoImage(java.awt.Image frame);

    /** A device or protocol error to show the user. */
    void errorHandling(String errMsg);
}
