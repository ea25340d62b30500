package com.pelrolin.cerca.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.pelrolin.cerca.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BindingInflateTest {

    private val inflater = LayoutInflater.from(
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Cerca))

    @Test
    fun slashHintBindsItsViews() {
        val hint = ItemSlashHintBinding.inflate(inflater)
        assertSame(hint.trigger, hint.root.findViewById(R.id.trigger))
        assertEquals(R.id.usage, hint.usage.id)
    }

    /** Every binding class finds, with the types it casts to, the views its layout holds. */
    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        val names = File("target/classes/com/pelrolin/cerca/databinding").list()!!
            .filter { it.endsWith("Binding.class") }
        assertEquals(31, names.size)
        for (n in names) {
            val cls = Class.forName("com.pelrolin.cerca.databinding." + n.removeSuffix(".class"))
            val b = cls.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as ViewBinding
            assertSame(n, b.root, b.root.rootView)
        }
    }
}
