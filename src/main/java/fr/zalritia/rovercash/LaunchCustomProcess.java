/*
 * Provides a static init(Context) entry point whose body is empty, so calling it has no effect.
 */
package fr.zalritia.rovercash;

import android.content.Context;

public class LaunchCustomProcess {

    public static final void init(Context context){
    }

}
