/*
 * Declares a public interface with no members, so implementers must define nothing.
 */
package io.fenteno.models

interface PLYRedemptionProperties
