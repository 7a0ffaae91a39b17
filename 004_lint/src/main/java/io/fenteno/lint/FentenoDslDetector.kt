/*
 * Flags misconfigured Fenteno DSL blocks in Kotlin and Java sources. Lint passes every call named
 * Fenteno to visitMethodCall. That method keeps only one-parameter overloads declared under
 * io.fenteno.ext and walks the trailing lambda's body. It records which FentenoBuilder methods
 * were called, then reports a missing context or apiKey at the Fenteno call, and a Full running
 * mode without stores at the runningMode call. The flags are locals, so separate Fenteno calls
 * never share state.
 */
package io.fenteno.lint

import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.JavaContext
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.SourceCodeScanner
import com.intellij.psi.PsiMethod
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.ULambdaExpression
import org.jetbrains.uast.visitor.AbstractUastVisitor

/**
 * Detects when a `Fenteno { }` DSL block is missing required fields
 * (`context`, `apiKey`) or when `runningMode(PLYRunningMode.Full)` is set
 * without any store configured.
 *
 * Scoped to the `io.fenteno.ext` package.
 */
@Suppress("UnstableApiUsage")
class FentenoDslDetector : Detector(), SourceCodeScanner {

    companion object {
        /**
         * All three issues use this one implementation, so a single detector pass over each source
         * file can raise any of them.
         */
        private val IMPLEMENTATION = Implementation(
            FentenoDslDetector::class.java,
            Scope.JAVA_FILE_SCOPE,
        )

        val ISSUE_MISSING_CONTEXT = Issue.create(
            id = "FentenoMissingContext",
            briefDescription = "Missing required context() in Fenteno { } DSL",
            explanation = """
                The `Fenteno { ... }` DSL block must call `context(...)` with an Android
                `Context` (typically `applicationContext`). Without it, `.start()` logs an
                ERROR, invokes the init callback with `PLYError.Configuration`, and the
                SDK stays inert — no paywall, no analytics, no crash.

                Suppress with `@Suppress("FentenoMissingContext")` if the context is
                provided through a helper or resolved dynamically from outside this block.
            """.trimIndent(),
            category = Category.CORRECTNESS,
            priority = 8,
            severity = Severity.WARNING,
            implementation = IMPLEMENTATION,
        )

        val ISSUE_MISSING_API_KEY = Issue.create(
            id = "FentenoMissingApiKey",
            briefDescription = "Missing required apiKey() in Fenteno { } DSL",
            explanation = """
                The `Fenteno { ... }` DSL block must call `apiKey(...)` with your
                Fenteno API key. Without it, the SDK initialization callback fires with
                `PLYError.Configuration` and the SDK stays inert.

                Suppress with `@Suppress("FentenoMissingApiKey")` if the key is
                provided through a helper or resolved dynamically from outside this block.
            """.trimIndent(),
            category = Category.CORRECTNESS,
            priority = 8,
            severity = Severity.WARNING,
            implementation = IMPLEMENTATION,
        )

        /**
         * Priority 7 ranks this issue just below the two missing-field issues, which use 8.
         */
        val ISSUE_FULL_MODE_WITHOUT_STORES = Issue.create(
            id = "FentenoFullModeWithoutStores",
            briefDescription = "PLYRunningMode.Full set without any store configured",
            explanation = """
                `runningMode(PLYRunningMode.Full)` asks Fenteno to handle and validate
                purchases through a billing store, but no store was configured in the block.
                At runtime the SDK logs a WARN and cannot validate purchases — purchase and
                restore APIs will fail with `PLYError.NoStoreConfigured`.

                Either add a store with `stores(listOf(GoogleStore()))` (plus `HuaweiStore()`
                or `AmazonStore()` as needed), or switch to `PLYRunningMode.Observer` if
                purchases are handled outside Fenteno.

                Suppress with `@Suppress("FentenoFullModeWithoutStores")` when stores are
                configured through a helper outside the DSL block.
            """.trimIndent(),
            category = Category.CORRECTNESS,
            priority = 7,
            severity = Severity.WARNING,
            implementation = IMPLEMENTATION,
        )

        /**
         * This is compared for exact equality with the resolved owner of each call inside the
         * lambda. An apiKey, context, stores or runningMode method on any other class is therefore
         * not counted.
         */
        private const val FENTENO_BUILDER_FQN =
            "io.fenteno.ext.FentenoBuilder"
    }

    /**
     * Lint filters by simple name only, so any function named Fenteno reaches visitMethodCall; the
     * package and arity checks there narrow the matches.
     */
    override fun getApplicableMethodNames(): List<String> = listOf("Fenteno")

    override fun visitMethodCall(
        context: JavaContext,
        node: UCallExpression,
        method: PsiMethod,
    ) {
        // Scope the detector to the io.fenteno.ext package only.
        val containingClass = method.containingClass ?: return
        // Anonymous or local classes have no qualified name, so their calls are skipped. For a
        // Kotlin top-level function this is the file facade class.
        val qualifiedName = containingClass.qualifiedName ?: return
        // The trailing dot limits matches to that package and its subpackages, so a same-named
        // Fenteno function elsewhere is ignored.
        if (!qualifiedName.startsWith("io.fenteno.ext.")) return

        // The DSL overload takes a single lambda argument.
        if (method.parameterList.parametersCount != 1) return
        // If the argument is a function reference or a variable holding a lambda, its body cannot
        // be inspected, so nothing is reported.
        val lambda = node.valueArguments.lastOrNull() as? ULambdaExpression ?: return

        // The flags start false, so a block whose calls all fail to resolve to FentenoBuilder gets
        // both missing-field warnings.
        var hasContext = false
        var hasApiKey = false
        var hasStores = false
        var fullModeCallNode: UCallExpression? = null

        lambda.body.accept(object : AbstractUastVisitor() {
            override fun visitCallExpression(node: UCallExpression): Boolean {
                // If the call cannot be resolved, owner is null and the call is ignored, exactly
                // as if it were absent.
                val owner = node.resolve()?.containingClass?.qualifiedName
                if (owner == FENTENO_BUILDER_FQN) {
                    when (node.methodName) {
                        "apiKey" -> hasApiKey = true
                        "context" -> hasContext = true
                        "stores" -> hasStores = true
                        "runningMode" -> {
                            val arg = node.valueArguments.firstOrNull()
                            // Each Full call seen overwrites the node, so the last one in
                            // traversal order becomes the report anchor. A non-Full runningMode
                            // call leaves an earlier Full node in place.
                            if (isFullMode(arg)) fullModeCallNode = node
                        }
                    }
                }
                // Keeping the default result lets the visitor descend into the arguments and
                // nested lambdas, so builder calls inside them count too.
                return super.visitCallExpression(node)
            }
        })

        // Missing-field reports point at the whole Fenteno call, since there is no field call
        // to anchor them.
        if (!hasContext) {
            context.report(
                issue = ISSUE_MISSING_CONTEXT,
                scope = node,
                location = context.getLocation(node),
                message = "`context(...)` must be called inside the `Fenteno { ... }` block — the SDK will not start without it.",
            )
        }
        // This check is independent of the context check, so one block can get both warnings.
        if (!hasApiKey) {
            context.report(
                issue = ISSUE_MISSING_API_KEY,
                scope = node,
                location = context.getLocation(node),
                message = "`apiKey(...)` must be called inside the `Fenteno { ... }` block — the SDK will not start without it.",
            )
        }
        // The store check runs only when a Full call was found. It is anchored on that runningMode
        // call, so the warning points at the line to change.
        fullModeCallNode?.let { fullModeNode ->
            if (!hasStores) {
                context.report(
                    issue = ISSUE_FULL_MODE_WITHOUT_STORES,
                    scope = fullModeNode,
                    location = context.getLocation(fullModeNode),
                    message = "`PLYRunningMode.Full` requires a billing store — add `stores(listOf(GoogleStore()))` or switch to `PLYRunningMode.Observer`.",
                )
            }
        }
    }

    /**
     * Only the argument's source text is compared. For example, `PLYRunningMode.Full` and `Full`
     * give true, while a variable holding that value gives false, so its block is never checked
     * for stores.
     */
    private fun isFullMode(arg: UExpression?): Boolean {
        val text = arg?.asSourceString()?.trim() ?: return false
        return text == "PLYRunningMode.Full" || text == "Full"
    }
}
