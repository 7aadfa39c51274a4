/*
 * Uses reflection under Robolectric to check that every public field of StringIds holds the id of
 * the R.string entry with the same name, and that the entry has non-blank text.
 */
package app

import org.robolectric.RuntimeEnvironment
import app.resources.R
import app.resources.StringIds
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringIdsTest {

    @Test
    fun eachIdIsTheCompiledStringOfItsName() {
        val resources = RuntimeEnvironment.getApplication().resources
        val fields = StringIds::class.java.fields
        // The fixed count makes an added or dropped id fail the test.
        assertEquals(29, fields.size)
        for (field in fields) {
            val id = field.getInt(null)
            assertEquals(field.name, R.string::class.java.getField(field.name).getInt(null), id)
            assertEquals(field.name, resources.getResourceEntryName(id))
            assertTrue(field.name, resources.getString(id).isNotBlank())
        }
    }
}
