package com.cyralia.nascar.manager;

/**
 * Generated holder for the application's manifest constants.
 */
public final class Manifest {

    /**
     * Custom permissions declared by the application.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyralia.nascar.manager.permission.C2D_MESSAGE";
    }
}
