/*
 * Declares a public, memberless interface that places no required members on implementers.
 */
package io.fenteno.models

interface PLYRedemptionPurchaseContext
