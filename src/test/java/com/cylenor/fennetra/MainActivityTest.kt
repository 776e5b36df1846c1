package com.cylenor.fennetra

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun generatorUuidAnswersARandomUuid() {
        val dart = DartSide()
        val first = dart.call("generator_uuid").values.single() as String
        val second = dart.call("generator_uuid").values.single() as String
        assertEquals(first, UUID.fromString(first).toString())
        assert(first != second)
    }
}
