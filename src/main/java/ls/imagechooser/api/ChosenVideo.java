package ls.imagechooser.api;

/**
 * A video chosen through the chooser, as kept in ChosenVideos. The app chooses only images, so
 * nothing is kept here.
 */
public class ChosenVideo {
}
