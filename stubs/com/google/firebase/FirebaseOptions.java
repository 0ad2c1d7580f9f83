// Stand-in for Firebase (firebase-common / firebase-messaging 24): only the members the app calls.
// It answers as a device without Google Play services: no push token, service unavailable.
package com.google.firebase;

public final class FirebaseOptions {
    final String applicationId, apiKey, projectId, gcmSenderId;

    FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
        projectId = builder.projectId;
        gcmSenderId = builder.gcmSenderId;
    }

    public static final class Builder {
        String applicationId, apiKey, projectId, gcmSenderId;

        public Builder setApplicationId(String value) { applicationId = value; return this; }

        public Builder setApiKey(String value) { apiKey = value; return this; }

        public Builder setProjectId(String value) { projectId = value; return this; }

        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }

        public FirebaseOptions build() { return new FirebaseOptions(this); }
    }
}
