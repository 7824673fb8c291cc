/*
 * Holds vault summary figures: device fingerprint, lock flag, record count and size.
 */
package com.mivifen.digital

data class VaultStats(
    val deviceFingerprint: String,
    val hardwareLocked: Boolean,
    val totalRecords: Int,
    val vaultSizeBytes: Long,
    val vaultSizeFormatted: String
)
