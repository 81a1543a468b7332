package app.service;

import com.google.android.gms.common.api.Status;

import api.ResolvableStatusException;
import api.StatusException;

public abstract class StatusResults {
    /**
     * Callers get the resolvable subtype only when status.k() holds.
     */
    public static StatusException fromStatus(Status status) {
        return status.k() ? new ResolvableStatusException(status) : new StatusException(status);
    }
}
