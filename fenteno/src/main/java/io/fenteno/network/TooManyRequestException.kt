package io.fenteno.network

import java.io.IOException

/**
 * Thrown by [NetworkLimitationInterceptor] when the same limited request is sent again within the
 * configured threshold. It is an [IOException] so that OkHttp hands it back to the caller, where
 * `network { }` maps it to a local 521 response.
 */
internal class TooManyRequestException(message: String) : IOException(message)
