// Stand-in for Google Play services (play-services-basement / -tasks): only the members the app calls.
// It answers as a device without Google Play services.
package com.google.android.gms.tasks;

public interface OnFailureListener { void onFailure(Exception e); }
