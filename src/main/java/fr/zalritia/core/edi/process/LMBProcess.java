/*
 * Base type for every process: it stores the context and profile given at construction for
 * subclasses to use. process turns an input of type In into a result of type Out.
 */
package fr.zalritia.core.edi.process;

import android.content.Context;

import fr.zalritia.datas.profile.LMBProfile;

public abstract class LMBProcess<In, Out> {
    /**
     * Uses the runtime subclass's simple name, so the logs name the concrete process.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Context context;
    protected LMBProfile profile;

    public LMBProcess(Context context, LMBProfile profile) {
        this.context = context;
        this.profile = profile;
    }

    public abstract Out process(In data);
}
