/*
 * Screen shown while the article catalogue is purged. It stops the EDI service, then waits two
 * seconds on the main thread before running an LMBPurgeTask for the active profile. When the task
 * reports its end, the app restarts at the Launch screen in a fresh task and this screen closes.
 */
package fr.zalritia.rovercash.roverCashUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import fr.zalritia.core.LMBPurgeTask;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Launch;

/**
 * La page de purge / synchro d'articles.
 *
 *
 */
public class CataloguePurgeWindow extends Activity{

	public static final String DELETE = "delete";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.purge_window);
		
		LMBDaemonManager.getService().stopEDI();

		// Only the value 1 enables deletion; a missing key defaults to 0, which does not.
		final int delete = getIntent().getExtras().getInt("delete", 0);
		LMBDaemonManager.getService().stopEDI();
		final Handler handler = new Handler();
		final Runnable r = new Runnable() {

            public void run() {
                cataloguePurgeTask(delete);
            }
        };

        // The purge starts after a 2000 ms delay on this Handler, while the purge layout is
        // already showing.
        handler.postDelayed(r, 2000);
	}
	
	/**
	 * Lance la purge du catalogue puis retourne à l'écran Launch.
	 *
	 * @param delete 1 pour activer la suppression
	 */
	private void cataloguePurgeTask(int delete) {
		LMBPurgeTask.OnCataloguePurgeTaskListener onPurge = new LMBPurgeTask.OnCataloguePurgeTaskListener() {
			
			@Override
			public void onPurgeEnded() {
				// retour à l'écran Launch dans une nouvelle tâche
				Intent toLaunch = new Intent(CataloguePurgeWindow.this, Launch.class);
				// Clearing the task makes Launch the only activity, so Back cannot return to this
				// screen.
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(toLaunch);
				finish();
			}
			
			@Override
			public void onPurgeBegin() {
			}
		};
		LMBProfile profil = (LMBProfile) RoverCashConfig.Profiles.getActiveProfile();
		// delete==1 turns the int extra into the task's boolean flag.
		LMBPurgeTask purgeTask = new LMBPurgeTask(profil, delete==1, onPurge);
		purgeTask.execute();
	}
}
