package com.km.instruments.sodashake;

/**
 * Automatically generated file. <b>DO NOT MODIFY</b>
 * 
 * This class holds the variables used to determine how and what to build.
 */
public final class BuildConfig {
    /** Whether we are in debug mode or not. */
    public static final boolean DEBUG = true;
}
