package io.fenteno.example

import java.io.File

/** The stub backend's sample data, beside this module (tests run in the module's folder). */
val SAMPLE_DATA = File(System.getProperty("user.dir"), "../stubs/backend/data")

/** Data of the tests' own, as a console would serve it: the debug feature on, a draft paywall, a placement with a content id. */
val CONSOLE_DATA = File(System.getProperty("user.dir"), "src/test/data/console")
