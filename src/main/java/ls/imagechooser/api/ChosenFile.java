package ls.imagechooser.api;

/**
 * A file chosen through the chooser, as passed to FileChooserListener. The app chooses only
 * images, so nothing is kept here.
 */
public class ChosenFile {
}
