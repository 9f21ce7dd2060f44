/*
 * Gives WorkManager a default Configuration through Configuration.Provider, the hook it reads when
 * initialized on demand.
 */
package com.brasarex.app;

import android.app.Application;

import androidx.work.Configuration;

/** Lets WorkManager initialize on demand (PollWorker.schedule). */
public class App extends Application implements Configuration.Provider {

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
