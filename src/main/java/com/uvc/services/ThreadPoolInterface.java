package com.uvc.services;

import com.uvc.gui.BackgroundTask;

/** The application's worker threads. */
public interface ThreadPoolInterface {

    void invokeInBackground(BackgroundTask task);
}
