/*
 * Registers the Fenteno DSL detector's three issues with lint, together with the vendor details
 * shown alongside their reports.
 */
package io.fenteno.lint

import com.android.tools.lint.client.api.IssueRegistry
import com.android.tools.lint.client.api.Vendor
import com.android.tools.lint.detector.api.Issue

@Suppress("UnstableApiUsage")
class FentenoIssueRegistry : IssueRegistry() {
    /**
     * Issues missing from this list are never run or reported.
     */
    override val issues: List<Issue> = listOf(
        FentenoDslDetector.ISSUE_MISSING_CONTEXT,
        FentenoDslDetector.ISSUE_MISSING_API_KEY,
        FentenoDslDetector.ISSUE_FULL_MODE_WITHOUT_STORES,
    )

    override val api = 16

    override val vendor = Vendor(
        vendorName = "Fenteno",
        identifier = "io.fenteno:core",
        feedbackUrl = "https://feedback.example/sdk/issues",
    )
}
