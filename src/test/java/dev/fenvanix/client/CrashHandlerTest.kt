/*
 * Checks that the running app has installed CustomizedExceptionHandler as the default handler, and
 * that a new handler both writes the trace and forwards the same throwable.
 */
package dev.fenvanix.client

import java.nio.file.Files

import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

import unnamed.CustomizedExceptionHandler

class CrashHandlerTest : AppTest() {

    @Test
    fun writesTheTraceToItsFolderThenHandsItOn() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CustomizedExceptionHandler)
        var handedOn: Throwable? = null
        // This is set before the new handler is built, since that handler takes the default in
        // place when it is constructed; the lambda records what it is given.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        val folder = Files.createTempDirectory("crash").toFile()
        val crash = IllegalStateException("boom")

        CustomizedExceptionHandler(folder.path).uncaughtException(Thread.currentThread(), crash)

        assertTrue(folder.listFiles()!!.single().readText().contains("IllegalStateException: boom"))
        assertSame(crash, handedOn)
    }
}
