package com.zennerix.jijin.example

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs a script of JS calls against the app's modules, the way the React Native / Expo host
 * would call them, and prints each result, rejection and event. Run by the README's start command:
 * `mvn -q test -Dtest=ExampleHost -Dscript=examples/sample.txt`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val script = System.getProperty("script")?.takeIf { it.isNotBlank() } ?: error("Give the script with -Dscript=PATH")
    Host(::println).use { host -> File(script).readLines().forEach(host::run) }
  }
}
