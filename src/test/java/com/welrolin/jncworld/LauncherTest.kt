/*
 * A fresh launch with empty preferences must end showing the All items title and the data file's
 * first ten items, in MainActivity's line format.
 */
package com.welrolin.jncworld

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun firstLaunchShowsTheStandInsItems() {
        val stub = TestApi.start()
        val activity = startActivity()
        val firstItems = stub.data.items.take(10).map { "${it.description}  ${it.price}" }
        waitUntil { activity.screenText().lines() == listOf("All items") + firstItems }
    }
}
