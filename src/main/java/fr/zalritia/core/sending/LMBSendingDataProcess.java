/*
 * Exports every record type to files and starts one upload task for each file as soon as that file
 * is closed, then tells the listener when file generation is over. Each upload runs as its own
 * asynchronous task, so uploads may still be in progress when onTaskEnded fires.
 */
package fr.zalritia.core.sending;

import android.content.Context;

import fr.zalritia.datas.profile.LMBProfile;

import java.io.File;

public class LMBSendingDataProcess {

    private Context context;
    private OnSendingDataProgress onSendingDataProgress;
    private LMBProfile profile;

    public LMBSendingDataProcess(Context context, LMBProfile profile) {
        this.context = context;
        this.profile = profile;
    }

    public void setOnSendingDataProgress(OnSendingDataProgress onSendingDataProgress) {
        this.onSendingDataProgress = onSendingDataProgress;
    }

    public void execute() {
        // true requests the full export, which adds photos, documents, cash records, taxes and
        // reviews.
        LMBModelFileGenerationTask modelFileTask = new LMBModelFileGenerationTask(context, true);
        modelFileTask.setOnFilesGenerated(new LMBModelFileGenerationTask.OnFilesGenerated() {
            @Override
            public void onSingleFileGenerated(File file) {
                LMBSendingDataTask sendingTask = new LMBSendingDataTask(profile, file);
                sendingTask.execute();
            }

            @Override
            public void onPostExecute() {
                if (onSendingDataProgress != null) {
                    onSendingDataProgress.onTaskEnded();
                }
            }
        });
        modelFileTask.execute();
    }

    public interface OnSendingDataProgress {
        void onTaskEnded();
    }
}
