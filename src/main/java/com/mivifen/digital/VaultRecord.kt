/*
 * Holds one logged action: its time, type, query, response preview and latency.
 */
package com.mivifen.digital

data class VaultRecord(
    val timestamp: Long,
    val actionType: String,
    val query: String,
    val responsePreview: String,
    val latencyMs: Long
)
