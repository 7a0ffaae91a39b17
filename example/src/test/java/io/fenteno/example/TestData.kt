package io.fenteno.example

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** The sample data with this module's own presentations and flows (src/test/data) laid over it, in a new folder. */
fun testData(): Path {
    val data = Files.createTempDirectory("stub-data").toFile()
    SAMPLE_DATA.copyRecursively(data)
    File(System.getProperty("user.dir"), "src/test/data").copyRecursively(data)
    return data.toPath()
}
