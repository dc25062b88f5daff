/*
 * Holds chosen videos in the order they were added; getImage returns the video at that index and
 * throws when it is out of range.
 */
package ls.imagechooser.api;

import java.util.ArrayList;
import java.util.List;

public class ChosenVideos {

    private List<ChosenVideo> videos;

    public ChosenVideos() {
        this.videos = new ArrayList<ChosenVideo>();
    }

    public void addVideo(ChosenVideo video) {
        videos.add(video);
    }

    public int size() {
        return videos.size();
    }

    public ChosenVideo getImage(int i) {
        return videos.get(i);
    }

}
