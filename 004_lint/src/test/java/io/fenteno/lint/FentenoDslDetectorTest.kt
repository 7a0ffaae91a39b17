package io.fenteno.lint

import com.android.tools.lint.Main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** Runs lint's own command line, with the built check jar, on a small Kotlin project. */
class FentenoDslDetectorTest {
    @get:Rule val tmp = TemporaryFolder()

    // Minimal stand-in for the SDK's DSL, so lint can resolve the calls in the block.
    private val dsl = """
        package io.fenteno.ext
        sealed class PLYRunningMode { object Full : PLYRunningMode(); object Observer : PLYRunningMode() }
        class GoogleStore
        class FentenoBuilder {
            fun context(context: Any) {}
            fun apiKey(key: String) {}
            fun runningMode(mode: PLYRunningMode) {}
            fun stores(stores: List<Any>) {}
        }
        fun Fenteno(block: FentenoBuilder.() -> Unit) {}
    """.trimIndent()

    /** Lints [body] as the block of a `Fenteno { }` call and returns the issue ids reported. */
    private fun lint(body: String): List<String> {
        val dir = tmp.root
        File(dir, "io/fenteno/ext").mkdirs()
        File(dir, "io/fenteno/ext/Dsl.kt").writeText(dsl)
        File(dir, "App.kt").writeText(
            "import io.fenteno.ext.*\nfun setup(ctx: Any) {\n    Fenteno {\n$body\n    }\n}\n",
        )
        File(dir, "project.xml").writeText(
            """<project><module name="app" android="false">
                <lint-checks jar="${System.getProperty("fenteno.lint.jar")}"/>
                <src file="$dir/io/fenteno/ext/Dsl.kt"/><src file="$dir/App.kt"/>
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
        lint("""context(ctx); apiKey("k"); runningMode(PLYRunningMode.Full); stores(listOf(GoogleStore()))"""),
    )
}
