package com.ValraDex.Naghamat_islamia;

/** Marks a screen that opens other screens by the class names of its items. */
public interface ActivityContract {
    String[] getParentClassNamesArray();
}
