// How far a running file transfer is: what a transfer record's getProgress() gives.
package core.api;

public interface TransferProgress {

    /** Percent of the file transferred, 0..100. */
    int getPercent();

    /** Stops the transfer (its socket is closed; the file keeps what came so far). */
    void stop();
}
