package app.messenger;

public enum TransferState
    {
        NORMAL,     // No state. Sending/receiving hasn't started.
        INPROGRESS, // sending/receiving in progress and no errors so far.
        SUCCESS,    // sending/receiving was completed successfully.
        WARNING;    // sending/receiving has or had errors.
    }
