package ls.imagechooser.api;

/**
 * Implement this listener into your activity to get the notification of your
 * chosen file or error in choosing file.
 *
 */

public interface FileChooserListener{

    /**
     * This method will be called when the file is chosen successfully.
     *
     * @param image The chosen file
     */
    public void onFileChosen(ChosenFile image);

    /**
     * This method will be called in case of any error.
     *
     * @param reason Error reason
     */
    public void onError(String reason);
}
