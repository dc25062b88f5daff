package ls.imagechooser.api;

/**
 * Implement this listener into your activity to get the notification of your
 * chosen image or error in choosing image. The calls may come from a background thread.
 *
 */

public interface ImageChooserListener {

    /**
     * This method will be called when the image is chosen successfully.
     *
     * @param image The chosen image
     */
    public void onImageChosen(ChosenImage image);

    /**
     * This method will be called in case of any error.
     *
     * @param reason Error reason
     */
    public void onError(String reason);

    /**
     * This method will be called when several images are chosen at once.
     *
     * @param images The chosen images
     */
    public void onImagesChosen(ChosenImages images);
}
