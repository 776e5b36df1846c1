/*
 * Error body of failed replies; only message has no default.
 */
package com.cylenor.qualitypdv.model

data class ApiError(
    val status: String = "INTERNAL_SERVER_ERROR",
    val message: String,
    val errors: List<String> = arrayListOf())
