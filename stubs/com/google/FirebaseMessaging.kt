// Plain stand-in for Firebase Cloud Messaging: a service with no server here.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    fun subscribeToTopic(topic: String) {}

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
