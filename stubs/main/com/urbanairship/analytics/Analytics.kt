// Stand-in for the Urban Airship SDK's analytics (com.urbanairship.analytics), which no registry
// here serves: tracked screens and custom events are kept in memory and logged.
package com.urbanairship.analytics

import android.util.Log
import com.urbanairship.UAirship

class Analytics {
    val screens = mutableListOf<String>()
    val events = mutableListOf<CustomEvent>()

    fun trackScreen(screen: String) {
        Log.i("UAirship", "screen: $screen")
        screens.add(screen)
    }

    fun addEvent(event: CustomEvent) {
        Log.i("UAirship", "event: ${event.name} ${event.properties}")
        events.add(event)
    }
}

class CustomEvent private constructor(val name: String, val properties: Map<String, String>) {

    fun track() = UAirship.shared().analytics.addEvent(this)

    class Builder(private val name: String) {
        private val properties = LinkedHashMap<String, String>()

        fun addProperty(key: String, value: String) = apply { properties[key] = value }

        fun build() = CustomEvent(name, properties)
    }
}
