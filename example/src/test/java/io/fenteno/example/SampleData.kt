package io.fenteno.example

import java.io.File

/** The stub backend's sample data, beside this module (tests run in the module's folder). */
val SAMPLE_DATA = File(System.getProperty("user.dir"), "../stubs/backend/data")
