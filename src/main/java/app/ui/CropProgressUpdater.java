/*
 * Runs on the UI thread after each saved tile and sets the progress dialog to the shared
 * completed-tile count.
 */
package app.ui;

import com.zenvera.gspathfinder.activity.CropMapActivity;

public class CropProgressUpdater implements Runnable {
    public final CropBitmapSaver owner;

    public CropProgressUpdater(CropBitmapSaver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // On met à jour l'affichage de téléchargement
        owner.activity.progressDialog.setProgress(CropMapActivity.completedTileCount);
    }
}
