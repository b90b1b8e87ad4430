/*
 * Narrows LMBProcess to processes that return a Boolean, keeping the same context and profile
 * constructor.
 */
package fr.zalritia.core.edi.process;

import android.content.Context;

import fr.zalritia.datas.profile.LMBProfile;

public abstract class LMBControlProcess<In> extends LMBProcess<In, Boolean> {
    public LMBControlProcess(Context context, LMBProfile profile) {
        super(context, profile);
    }
}
