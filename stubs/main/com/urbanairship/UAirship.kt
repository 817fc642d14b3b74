// Stand-in for the Urban Airship SDK (com.urbanairship), which no registry here serves: a plain
// push and analytics service that keeps what it is given in memory and logs it.
package com.urbanairship

import com.urbanairship.analytics.Analytics
import com.urbanairship.push.PushManager

class UAirship private constructor() {
    val analytics = Analytics()
    val pushManager = PushManager()

    companion object {
        private val instance = UAirship()

        @JvmStatic
        fun shared() = instance
    }
}
