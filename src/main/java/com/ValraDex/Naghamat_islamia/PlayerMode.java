package com.ValraDex.Naghamat_islamia;

/** What the podcast screens do with an episode that is not in the cache: stream it, or download it first. */
public enum PlayerMode {
    STREAM, DOWNLOAD
}
