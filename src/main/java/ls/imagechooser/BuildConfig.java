package ls.imagechooser;

public class BuildConfig {
    public static final boolean DEBUG = false;
}
