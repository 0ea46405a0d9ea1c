package com.ValraDex.Naghamat_islamia;

/** The transition that the next started screen is to run. */
public class NavigationState {
    public static boolean transitionEnabled;
    public static int transitionType;
}
