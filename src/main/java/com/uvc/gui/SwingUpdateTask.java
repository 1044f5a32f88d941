// A background task whose screen update (runSwingUpdate) may also be run on its own, e.g. after
// an edit ran inline; the same contract as UpdateTask.
package com.uvc.gui;

public interface SwingUpdateTask extends UpdateTask {
}
