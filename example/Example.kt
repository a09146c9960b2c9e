/*
 * Runs a script of Dart calls as one JUnit test under Robolectric. main stores the script's path
 * in a system property, and the test reads it back and feeds each line in order to a single Dart
 * driver, printing every step. Each line acts on the state earlier lines left behind, such as an
 * open permission request, the Bluetooth state or a stored GPS fix.
 */
package com.example.butterfly

import app.ble.lock.standin.LockStandIn
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity under Robolectric, with Dart's calls read from a file, one a line:
 *   <channel> <method> [argument]       the argument is a JSON object (a Map) or plain text (a String)
 *   view <viewType> <id> [JSON]         Dart creates a platform view
 *   lock <kind> <address> [key hex]     a lock of that kind comes in range (Bluetooth is turned on)
 *   location <latitude> <longitude>     the GPS fix
 *   permissions grant|deny              the user answers the last permission request
 * Lines that are blank or start with # are skipped.
 */
fun main(args: Array<String>) {
    // The path defaults to example/calls.txt when no argument is given.
    System.setProperty("example.calls", args.firstOrNull() ?: "example/calls.txt")
    val result = JUnitCore().run(Example::class.java)
    result.failures.forEach { println(it.trace) }
    // Exits with 0 only when the test passed. Any failure gives 1, including a script line that
    // throws.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val dart = Dart { println(it) }
        File(System.getProperty("example.calls")).forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            // A blank line splits to a single empty word, so it is skipped here too.
            if (words[0].isEmpty() || words[0].startsWith("#")) return@forEachLine
            println("> ${line.trim()}")
            when (words[0]) {
                "view" -> {
                    // words[2] holds the id and an optional JSON argument: 'view cam 7 {}' gives
                    // rest [7, {}].
                    val rest = words[2].split(Regex("\\s+"), limit = 2)
                    dart.createView(words[1], rest[0].toInt(), rest.getOrNull(1)?.let(::argument))
                }
                "lock" -> {
                    dart.bluetoothOn()
                    val rest = words[2].split(Regex("\\s+"))
                    LockStandIn(words[1], rest[0], rest.getOrNull(1)).putInRange()
                }
                "location" -> dart.setLocation(words[1].toDouble(), words[2].toDouble())
                "permissions" -> dart.answerPermissions(words[1] == "grant")
                else -> dart.call(words[0], words[1], words.getOrNull(2)?.let(::argument))
            }
        }
    }

    /**
     * JSON text becomes a Map of its top-level keys, and nested values stay as org.json objects.
     * Anything not starting with a brace is passed as a String.
     */
    private fun argument(text: String): Any =
        if (text.startsWith("{")) JSONObject(text).let { json -> json.keys().asSequence().associateWith { json.get(it) } } else text
}
