package app.ui;

import app.util.TimedLocation;

/** Receives a location result. */
public interface ResultCallback { void onResult(TimedLocation loc); }
