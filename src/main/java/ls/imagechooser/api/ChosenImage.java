package ls.imagechooser.api;

/**
 * A chosen picture, given by the path of a file the app can read: the smaller copy when the
 * manager makes thumbnails, else the app's own copy of the picture.
 */
public class ChosenImage {

    /**
     * Holds an absolute file path, as submit builds it, not a content Uri.
     */
    private final String fileThumbnail;

    public ChosenImage(String fileThumbnail) {
        this.fileThumbnail = fileThumbnail;
    }

    public String getFileThumbnail() {
        return fileThumbnail;
    }
}
