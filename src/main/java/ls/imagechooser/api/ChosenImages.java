/*
 * Holds chosen images in the order they were added; getImage throws when the index is outside 0 to
 * size() - 1.
 */
package ls.imagechooser.api;

import java.util.ArrayList;
import java.util.List;

public class ChosenImages{

    private List<ChosenImage> images;

    public ChosenImages() {
        this.images = new ArrayList<ChosenImage>();
    }

    public void addImage(ChosenImage image) {
        images.add(image);
    }

    public int size() {
        return images.size();
    }

    public ChosenImage getImage(int i) {
        return images.get(i);
    }

}
