package io.fenteno.lint

import com.android.tools.lint.Main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** Runs lint's own command line, with the built check jar, on a small Kotlin project that uses the SDK. */
class FentenoDslDetectorTest {
    @get:Rule val tmp = TemporaryFolder()

    // The SDK's jars (and the stand-in store's) as the build gives them, so the block resolves against the
    // SDK's own Fenteno { } and FentenoBuilder.
    private val classpath = System.getProperty("fenteno.lint.classpath").split(',').map { File(it.trim()) }

    /** Lints [body] as the block of a `Fenteno { }` call and returns the issue ids reported. */
    private fun lint(body: String): List<String> {
        val dir = tmp.root
        classpath.forEach { assertTrue("missing $it (mvn install first)", it.isFile) }
        File(dir, "App.kt").writeText(
            "import android.content.Context\nimport io.fenteno.ext.*\nimport io.fenteno.stub.store.UnpaidStore\n" +
                "fun setup(ctx: Context) {\n    Fenteno {\n$body\n    }\n}\n",
        )
        File(dir, "project.xml").writeText(
            """<project><module name="app" android="false">
                <lint-checks jar="${System.getProperty("fenteno.lint.jar")}"/>
                <src file="$dir/App.kt"/>
                ${classpath.joinToString("") { """<classpath jar="$it"/>""" }}
            </module></project>""",
        )
        val report = File(dir, "report.txt")
        val status = Main().run(
            arrayOf(
                "--project", File(dir, "project.xml").path,
                "--sdk-home", tmp.newFolder("sdk").path, "--offline", "--quiet",
                "--check", "FentenoMissingContext,FentenoMissingApiKey,FentenoFullModeWithoutStores",
                "--text", report.path,
            ),
        )
        assertEquals(0, status)
        val text = report.readText()
        return Regex("""\[(Fenteno\w+) from io\.fenteno:core]""").findAll(text).map { it.groupValues[1] }.toList()
            .also { if (it.isEmpty()) assertTrue(text, text.contains("No issues found")) }
    }

    @Test fun missingContext() =
        assertEquals(listOf("FentenoMissingContext"), lint("""apiKey("k")"""))

    @Test fun missingApiKey() =
        assertEquals(listOf("FentenoMissingApiKey"), lint("context(ctx)"))

    @Test fun fullModeWithoutStores() = assertEquals(
        listOf("FentenoFullModeWithoutStores"),
        lint("""context(ctx); apiKey("k"); runningMode(PLYRunningMode.Full)"""),
    )

    @Test fun completeBlock() = assertEquals(
        emptyList<String>(),
        lint("""context(ctx); apiKey("k"); runningMode(PLYRunningMode.Full); stores(listOf(UnpaidStore(emptyMap())))"""),
    )
}
