package com.ValraDex.Naghamat_islamia;

/** A running track-info lookup, which the screen cancels when its progress dialog goes away. */
public interface InfoTaskHandle {
    boolean cancel(boolean mayInterruptIfRunning);
}
