/*
 * Stores and reads the chooser's folder name in a private SharedPreferences file.
 */
package ls.imagechooser.api;

import android.content.Context;
import android.content.SharedPreferences;

public class BChooserPreferences {

    private static final String FILE="b_chooser_prefs";
    private static final String FOLDER_NAME="folder_name";

    private SharedPreferences preferences;

    public BChooserPreferences(Context context) {
        preferences=context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public void setFolderName(String folderName) {
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(FOLDER_NAME, folderName);
        // commit writes synchronously, so the new name can be read back as soon as this returns.
        editor.commit();
    }

    public String getFolderName() {
        // Gives "bichooser" until a folder name has been saved.
        return preferences.getString(FOLDER_NAME, "bichooser");
    }

}
