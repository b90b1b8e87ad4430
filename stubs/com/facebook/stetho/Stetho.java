/*
 * Plain stand-in for Facebook's Stetho debugging bridge (not served by Maven Central):
 * the Chrome inspector and dumpapp are not rebuilt, so initialising it does nothing.
 */
package com.facebook.stetho;

import android.content.Context;

public final class Stetho {

    private Stetho() {
    }

    public static InitializerBuilder newInitializerBuilder(Context context) {
        return new InitializerBuilder();
    }

    public static Object defaultDumperPluginsProvider(Context context) {
        return null;
    }

    public static Object defaultInspectorModulesProvider(Context context) {
        return null;
    }

    public static void initialize(Initializer initializer) {
    }

    public static class Initializer {
    }

    public static class InitializerBuilder {

        public InitializerBuilder enableDumpapp(Object dumperPluginsProvider) {
            return this;
        }

        public InitializerBuilder enableWebKitInspector(Object inspectorModulesProvider) {
            return this;
        }

        public Initializer build() {
            return new Initializer();
        }
    }
}
