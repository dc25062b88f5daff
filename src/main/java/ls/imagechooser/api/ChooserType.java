/*
 * Request codes that distinguish activity results for picking or capturing pictures, videos and
 * files.
 */
package ls.imagechooser.api;

public interface ChooserType {

    static final int REQUEST_PICK_PICTURE = 291;
    static final int REQUEST_CAPTURE_VIDEO = 292;
    static final int REQUEST_CAPTURE_PICTURE = 294;
    static final int REQUEST_PICK_VIDEO = 295;
    static final int REQUEST_PICK_FILE = 0x01f4;
    static final int REQUEST_PICK_PICTURE_OR_VIDEO = 0x012c;

}
