package fr.zalritia.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fr.zalritia.core.database.LMBQueryPoolExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.model.LMBTaxe;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test helper: waits until the queries queued before it have run, as the main thread sees them. */
public final class QueryQueue {

    private QueryQueue() {
    }

    /** Queues a marker query and runs the main looper until its answer arrives. */
    public static void drain() throws InterruptedException {
        final boolean[] done = {false};
        MetaFront.getListOf(new LMBRequestListCallback<LMBTaxe>() {
            @Override
            public void callback(List<LMBTaxe> result) {
                done[0] = true;
            }

            @Override
            public void onNothingFound() {
                done[0] = true;
            }

            @Override
            public void onError() {
                done[0] = true;
            }
        }, LMBTaxe.class);
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        if (!done[0]) {
            throw new AssertionError("the query queue did not answer");
        }
    }

    public static void start() {
        LMBQueryPoolExecutor.getInstance().start();
    }

    public static void stop() {
        LMBQueryPoolExecutor.getInstance().stop();
    }
}
