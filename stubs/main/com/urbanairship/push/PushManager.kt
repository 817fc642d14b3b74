// Stand-in for the Urban Airship SDK's push manager and message (com.urbanairship.push), which no
// registry here serves: tags are kept in memory and logged when the registration is updated.
package com.urbanairship.push

import android.os.Bundle
import android.util.Log

class PushManager {
    val tags = LinkedHashSet<String>()

    fun updateRegistration() {
        Log.i("UAirship", "registration updated, tags: $tags")
    }
}

// The push's data as it came from FCM; the alert is its "alert" entry.
class PushMessage(val data: Bundle) {
    val alert: String?
        get() = data.getString("alert")
}
