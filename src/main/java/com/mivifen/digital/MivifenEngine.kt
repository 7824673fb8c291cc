/*
 * Wraps a model instance that lives in native code behind a handle of type long. load checks that
 * the file exists, calls nativeInit and wraps the handle only when it is nonzero. generate and
 * resetCache pass that handle to the JNI functions, and close frees it and sets it to zero. After
 * close, generate throws and resetCache does nothing.
 */
package com.mivifen.digital

import java.io.Closeable
import java.io.File

/**
 * A handle of zero means no live native instance; only load can construct an engine, and it always
 * supplies a nonzero handle.
 */
class MivifenEngine private constructor(private var nativeHandle: Long) : Closeable {

    @Synchronized
    fun generate(
        promptTokens: IntArray,
        maxNewTokens: Int = 32,
        eosId: Int = 3,
        temperature: Float = 0.7f,
        topP: Float = 0.85f,
        repetitionPenalty: Float = 1.2f
    ): IntArray {
        // Calling generate after close throws here instead of passing a zero handle to native
        // code.
        if (nativeHandle == 0L) {
            throw IllegalStateException("MivifenEngine has been closed.")
        }
        return nativeGenerate(
            nativeHandle,
            promptTokens,
            maxNewTokens,
            eosId,
            temperature,
            topP,
            repetitionPenalty
        )
    }

    @Synchronized
    fun resetCache() {
        if (nativeHandle != 0L) {
            nativeResetCache(nativeHandle)
        }
    }

    @Synchronized
    override fun close() {
        if (nativeHandle != 0L) {
            nativeFree(nativeHandle)
            // Setting the handle to zero after freeing it makes a second close do nothing.
            nativeHandle = 0L
        }
    }

    companion object {
        init {
            // The library loads when the companion is first initialized, which happens before any
            // of its external functions can be called.
            System.loadLibrary("mivifen")
        }

        fun load(modelFile: File): MivifenEngine {
            if (!modelFile.exists()) {
                throw IllegalArgumentException("Model weight file not found: ${modelFile.absolutePath}")
            }
            val handle = nativeInit(modelFile.absolutePath)
            // nativeInit reports failure by returning 0.
            if (handle == 0L) {
                throw IllegalStateException("Failed to load MivifenEngine from ${modelFile.absolutePath}")
            }
            return MivifenEngine(handle)
        }

        @JvmStatic
        private external fun nativeInit(modelPath: String): Long
        @JvmStatic
        private external fun nativeGenerate(
            handle: Long,
            promptTokens: IntArray,
            maxNewTokens: Int,
            eosId: Int,
            temperature: Float,
            topP: Float,
            repPenalty: Float
        ): IntArray
        @JvmStatic
        private external fun nativeResetCache(handle: Long)
        @JvmStatic
        private external fun nativeFree(handle: Long)
    }
}
