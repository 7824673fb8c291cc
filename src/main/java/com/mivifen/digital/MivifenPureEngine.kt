/*
 * Runs text generation for a decoder-only transformer entirely on plain float arrays. The
 * companion's fromInputStream parses a little-endian blob into dimensions and weights and builds
 * the engine, whose init precomputes rotary sine and cosine tables per position. generate feeds
 * the prompt and then each sampled token through forwardToken, which writes that position's keys
 * and values into per-layer caches and overwrites a shared logits buffer that generate samples
 * from. Every scratch buffer and cache is created inside one generate call and passed down, so
 * tokens must be forwarded in strict position order, each reading cache slots written by earlier
 * positions.
 */
package com.mivifen.digital

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Pure Kotlin inference engine for a RoPE, LLaMA-style transformer with a KV cache
 * and tied embedding / output head.
 */
class MivifenPureEngine(
    val vocabSize: Int,
    val dModel: Int,
    val nLayers: Int,
    val nHeads: Int,
    val dFfn: Int,
    val maxSeqLen: Int,
    private val tokEmbeddings: FloatArray,
    private val layers: List<LayerWeights>,
    private val normFinal: FloatArray
) {

    /**
     * Integer division, e.g. dModel 256 with 8 heads gives 32 channels per head; head h owns the
     * contiguous slice starting at h * headDim in q, k, v and each cache row.
     */
    val headDim: Int = dModel / nHeads

    // Pre-computed RoPE tables
    private val cosTable: FloatArray
    /**
     * Both tables are row-major by position with headDim / 2 entries per row, and every head reads
     * the same row because applyRope indexes them by pos only.
     */
    private val sinTable: FloatArray

    init {
        // Init RoPE (Rotary Position Embedding)
        val halfDim = headDim / 2
        cosTable = FloatArray(maxSeqLen * halfDim)
        sinTable = FloatArray(maxSeqLen * halfDim)
        val theta = 10000.0f

        for (pos in 0 until maxSeqLen) {
            for (i in 0 until halfDim) {
                // freq is theta^(-2i/headDim); with headDim 4, i=0 gives 1 and i=1 gives 0.01, so
                // at pos 3 the angles are 3.0 and 0.03 radians.
                val freq = 1.0f / Math.pow(theta.toDouble(), 2.0 * i / headDim).toFloat()
                val angle = pos * freq
                cosTable[pos * halfDim + i] = cos(angle)
                sinTable[pos * halfDim + i] = sin(angle)
            }
        }
    }

    // ── RMSNorm ────────────────────────────────────────────────
    private fun rmsnorm(out: FloatArray, x: FloatArray, weight: FloatArray, dim: Int) {
        var sumSq = 0f
        for (i in 0 until dim) sumSq += x[i] * x[i]
        // The mean square is taken over dim and the 1e-6 keeps the scale finite for an all-zero x;
        // for x=[3,4] the mean square is 12.5 and the scale is about 0.283.
        val scale = 1.0f / sqrt(sumSq / dim + 1e-6f)
        for (i in 0 until dim) out[i] = x[i] * scale * weight[i]
    }

    // ── MatVec ──────────────────────────────────────────────────
    private fun matvec(out: FloatArray, W: FloatArray, x: FloatArray, rows: Int, cols: Int) {
        // W is row-major with rows x cols entries, and out[r] is the dot product of row r with x;
        // every call here passes distinct arrays for out and x.
        for (r in 0 until rows) {
            var sum = 0f
            val offset = r * cols
            for (c in 0 until cols) sum += W[offset + c] * x[c]
            out[r] = sum
        }
    }

    // ── RoPE Application ────────────────────────────────────────
    private fun applyRope(vec: FloatArray, pos: Int) {
        val halfDim = headDim / 2
        val offset = pos * halfDim
        for (h in 0 until nHeads) {
            val hOffset = h * headDim
            for (i in 0 until halfDim) {
                // Adjacent pairs (2i, 2i+1) inside each head are rotated by the angle for
                // frequency i, which keeps each pair's length and makes q·k depend on the distance
                // between positions.
                val x0 = vec[hOffset + i * 2]
                val x1 = vec[hOffset + i * 2 + 1]
                val c = cosTable[offset + i]
                val s = sinTable[offset + i]
                vec[hOffset + i * 2] = x0 * c - x1 * s
                vec[hOffset + i * 2 + 1] = x0 * s + x1 * c
            }
        }
    }

    // ── Generate with KV Cache ──────────────────────────────────
    fun generate(
        promptTokens: IntArray,
        maxNewTokens: Int = 32,
        eosId: Int = 3,
        temperature: Float = 0.75f, // Sampling temperature; <= 0 means greedy decoding
        topP: Float = 0.85f,        // Nucleus filtering to block low-probability babbling words
        repetitionPenalty: Float = 1.2f // Penalise tokens that were already seen
    ): IntArray {
        // KV Caches per layer
        val kCache = Array(nLayers) { FloatArray(maxSeqLen * dModel) }
        // Slot pos of each layer's cache holds that position's full dModel vector; the caches are
        // fresh per call, so nothing carries over between generate calls.
        val vCache = Array(nLayers) { FloatArray(maxSeqLen * dModel) }

        // Temporary buffers
        val x = FloatArray(dModel)
        val xNorm = FloatArray(dModel)
        val q = FloatArray(dModel)
        val k = FloatArray(dModel)
        val v = FloatArray(dModel)
        val attnOut = FloatArray(dModel)
        val ffnGate = FloatArray(dFfn)
        val ffnUp = FloatArray(dFfn)
        val ffnDown = FloatArray(dModel)
        val logits = FloatArray(vocabSize)

        // Keep track of all seen tokens to prevent infinite cycles
        val seenTokens = promptTokens.toMutableSet()

        // pos is both the number of tokens already forwarded and the cache slot the next
        // forwardToken writes; the prompt loop does not check maxSeqLen, so the prompt must fit
        // within it.
        var pos = 0

        // 1. Evaluate prompt tokens
        for (tokenId in promptTokens) {
            // Only the logits from the last prompt token survive this loop, and they predict the
            // first new token; with an empty prompt they stay all zero.
            forwardToken(x, xNorm, q, k, v, kCache, vCache, attnOut, ffnGate, ffnUp, ffnDown, logits, tokenId, pos)
            pos++
        }

        // 2. Generate completions
        val generated = mutableListOf<Int>()
        for (step in 0 until maxNewTokens) {
            // Stops once every cache slot is used, before sampling, since the next forward would
            // have no slot to write.
            if (pos >= maxSeqLen) break

            // Apply repetition penalty on logits (so LLM is not stuck in infinite reasoning loops)
            val stepLogits = logits.clone()
            if (repetitionPenalty != 1.0f) {
                for (t in seenTokens) {
                    if (t in 0 until vocabSize) {
                        // Positive logits are divided and negative ones multiplied so both lose
                        // probability; with 1.2, 2.4 becomes 2.0 and -1.0 becomes -1.2. Tokens sit
                        // in a set, so each is penalised once however often it appeared.
                        if (stepLogits[t] > 0) {
                            stepLogits[t] /= repetitionPenalty
                        } else {
                            stepLogits[t] *= repetitionPenalty
                        }
                    }
                }
            }

            var nextToken = 0
            // The strict comparison keeps the lowest index on ties.
            if (temperature <= 0.0f) {
                // Greedy decoding (deterministic)
                var maxVal = stepLogits[0]
                for (i in 1 until vocabSize) {
                    if (stepLogits[i] > maxVal) {
                        maxVal = stepLogits[i]
                        nextToken = i
                    }
                }
            } else {
                // Nucleus (Top-P) Sampling with Temperature
                var maxVal = -1e9f
                // Subtracting the maximum before exp keeps every exponent at or below zero, so
                // nothing overflows.
                for (i in 0 until vocabSize) {
                    stepLogits[i] /= temperature
                    if (stepLogits[i] > maxVal) maxVal = stepLogits[i]
                }

                var sumExp = 0f
                for (i in 0 until vocabSize) {
                    val exp = exp(stepLogits[i] - maxVal)
                    stepLogits[i] = exp
                    sumExp += exp
                }
                // sumExp is at least 1 because the maximum logit contributes exp(0).
                val invSum = 1.0f / sumExp
                for (i in 0 until vocabSize) stepLogits[i] *= invSum

                // Candidates above a small probability floor
                val indexed = ArrayList<Pair<Int, Float>>(64)
                for (i in 0 until vocabSize) {
                    // The 0.0005 floor trims the tail before sorting; with a flat distribution
                    // over more than 2000 tokens no candidate passes and indexed is empty.
                    if (stepLogits[i] > 0.0005f) indexed.add(Pair(i, stepLogits[i]))
                }
                
                // Sort descending
                if (indexed.size > 1) {
                    val sorted = indexed.sortedByDescending { it.second }
                    indexed.clear()
                    indexed.addAll(sorted)
                }

                // Keep the most likely candidates until their cumulative probability reaches topP
                var cum = 0f
                val nucleus = ArrayList<Pair<Int, Float>>()
                for (pair in indexed) {
                    nucleus.add(pair)
                    cum += pair.second
                    // The token that crosses topP is kept: probabilities 0.6, 0.3, 0.1 with topP
                    // 0.85 give cum 0.6, then 0.9, so the nucleus holds the first two.
                    if (cum >= topP) break
                }

                // Sample from nucleus
                if (nucleus.isNotEmpty()) {
                    var totalMass = 0f
                    for (pair in nucleus) totalMass += pair.second
                    // Sampling over totalMass renormalises the nucleus; with masses 0.6 and 0.3, a
                    // draw of 0.7 passes 0.6 and lands on the second token.
                    val sample = Random.nextFloat() * totalMass
                    var runSum = 0f
                    for (pair in nucleus) {
                        runSum += pair.second
                        if (sample <= runSum) {
                            nextToken = pair.first
                            break
                        }
                    }
                } else {
                    // nucleus is empty only when indexed is, so this branch yields token 0.
                    nextToken = indexed.firstOrNull()?.first ?: 0
                }
            }

            // The EOS token itself is included in the returned array.
            generated.add(nextToken)
            seenTokens.add(nextToken)

            // EOS is never forwarded, so its cache slot stays unwritten.
            if (nextToken == eosId) break

            // Step forward with the predicted token
            forwardToken(x, xNorm, q, k, v, kCache, vCache, attnOut, ffnGate, ffnUp, ffnDown, logits, nextToken, pos)
            pos++
        }

        return generated.toIntArray()
    }

    /**
     * Pushes one token through every layer at position pos, leaving x holding the residual stream
     * and logits holding scores over the vocabulary; tokenId must index a row of tokEmbeddings.
     */
    private fun forwardToken(
        x: FloatArray, xNorm: FloatArray,
        q: FloatArray, k: FloatArray, v: FloatArray,
        kCache: Array<FloatArray>, vCache: Array<FloatArray>,
        attnOut: FloatArray,
        ffnGate: FloatArray, ffnUp: FloatArray, ffnDown: FloatArray,
        logits: FloatArray,
        tokenId: Int, pos: Int
    ) {
        // Embedding lookup
        System.arraycopy(tokEmbeddings, tokenId * dModel, x, 0, dModel)

        // Each layer applies pre-norm attention and a pre-norm SwiGLU block, each added back into
        // x as a residual.
        for (l in 0 until nLayers) {
            val lw = layers[l]

            // ── Pre-Norm + Q,K,V ────────────────────────────────
            rmsnorm(xNorm, x, lw.norm1, dModel)
            matvec(q, lw.qProj, xNorm, dModel, dModel)
            matvec(k, lw.kProj, xNorm, dModel, dModel)
            matvec(v, lw.vProj, xNorm, dModel, dModel)

            // Apply RoPE
            applyRope(q, pos)
            applyRope(k, pos)

            // Store in cache
            System.arraycopy(k, 0, kCache[l], pos * dModel, dModel)
            // The cache write precedes the attention loop so that t == pos lets the token attend
            // to itself.
            System.arraycopy(v, 0, vCache[l], pos * dModel, dModel)

            // ── Attention with Multi-Head ───────────────────────
            val scale = 1.0f / sqrt(headDim.toFloat())
            for (h in 0 until nHeads) {
                val hOffset = h * headDim

                // Compute attention scores for this head
                val scores = FloatArray(pos + 1)
                var maxScore = -1e9f
                for (t in 0..pos) {
                    var dot = 0f
                    // Cache rows have stride dModel and this head's keys start hOffset into the
                    // row.
                    val ktOffset = t * dModel + hOffset
                    for (d in 0 until headDim) {
                        dot += q[hOffset + d] * kCache[l][ktOffset + d]
                    }
                    scores[t] = dot * scale
                    if (scores[t] > maxScore) maxScore = scores[t]
                }

                // Softmax numerators; normalisation is applied in the weighted sum
                var sumExp = 0f
                for (i in 0..pos) {
                    scores[i] = exp(scores[i] - maxScore)
                    sumExp += scores[i]
                }
                val invSum = 1.0f / sumExp

                // Weighted sum of V
                for (d in 0 until headDim) {
                    var sum = 0f
                    for (t in 0..pos) {
                        // Each term is normalised here, so scores[t] * invSum is the softmax
                        // weight; the weights sum to 1.
                        sum += scores[t] * invSum * vCache[l][t * dModel + hOffset + d]
                    }
                    attnOut[hOffset + d] = sum
                }
            }

            // Output projection + residual
            matvec(xNorm, lw.outProj, attnOut, dModel, dModel)
            for (i in 0 until dModel) x[i] += xNorm[i]

            // ── FFN (SwiGLU) ────────────────────────────────────
            rmsnorm(xNorm, x, lw.norm2, dModel)
            matvec(ffnGate, lw.wGate, xNorm, dFfn, dModel)
            matvec(ffnUp, lw.wUp, xNorm, dFfn, dModel)

            // SwiGLU: silu(gate) * up
            for (i in 0 until dFfn) {
                // silu(g) = g * sigmoid(g), written as g / (1 + e^-g); g = 0 gives 0 and large
                // positive g gives about g.
                val silu = ffnGate[i] / (1f + exp(-ffnGate[i]))
                ffnGate[i] = silu * ffnUp[i]
            }

            // Down projection + residual
            matvec(ffnDown, lw.wDown, ffnGate, dModel, dFfn)
            for (i in 0 until dModel) x[i] += ffnDown[i]
        }

        // ── Final Norm + Tied Logit Head ───────────────────────
        rmsnorm(xNorm, x, normFinal, dModel)

        // tied head: logits = tokEmbeddings @ xNorm
        matvec(logits, tokEmbeddings, xNorm, vocabSize, dModel)
    }

    // ── Layer Weights ───────────────────────────────────────────
    class LayerWeights(
        val norm1: FloatArray,
        val qProj: FloatArray,
        val kProj: FloatArray,
        val vProj: FloatArray,
        val outProj: FloatArray,
        val norm2: FloatArray,
        val wGate: FloatArray,
        val wUp: FloatArray,
        val wDown: FloatArray
    )

    companion object {
        /**
         * Reads the whole stream into memory, then parses in fixed order: 8-byte magic, six int32
         * dimensions, embeddings, per layer norm1, q, k, v, out, norm2, gate, up, down, then the
         * final norm; a short blob makes ByteBuffer throw BufferUnderflowException.
         */
        fun fromInputStream(inputStream: InputStream): MivifenPureEngine {
            val bytes = inputStream.readBytes()
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

            // Check magic header (ASCII first 8 bytes)
            val magicBytes = ByteArray(8)
            buf.get(magicBytes)
            val magic = String(magicBytes, Charsets.UTF_8)
            // Any other eight bytes select float32 matrices.
            val isInt8 = magic == "MIVIFEN8"

            val vocabSize = buf.int
            val dModel = buf.int
            val nLayers = buf.int
            val nHeads = buf.int
            val dFfn = buf.int
            val maxSeqLen = buf.int

            // Reads a rows x cols matrix, either int8 with a float scale or raw floats
            fun readProj(rows: Int, cols: Int): FloatArray {
                val arr = FloatArray(rows * cols)
                if (isInt8) {
                    // In int8 mode each matrix carries its own float scale, and each signed byte
                    // times it gives the weight, e.g. -3 with scale 0.02 gives -0.06.
                    val scale = buf.float
                    for (i in 0 until rows * cols) {
                        arr[i] = buf.get().toFloat() * scale
                    }
                } else {
                    for (i in 0 until rows * cols) arr[i] = buf.float
                }
                return arr
            }

            val tokEmb = readProj(vocabSize, dModel)
            val layers = ArrayList<LayerWeights>(nLayers)

            for (l in 0 until nLayers) {
                val norm1 = FloatArray(dModel)
                // Norm vectors are always read as float32, even in int8 mode.
                for (i in 0 until dModel) norm1[i] = buf.float
                val qp = readProj(dModel, dModel)
                val kp = readProj(dModel, dModel)
                val vp = readProj(dModel, dModel)
                val op = readProj(dModel, dModel)
                val norm2 = FloatArray(dModel)
                for (i in 0 until dModel) norm2[i] = buf.float
                val gate = readProj(dFfn, dModel)
                val up = readProj(dFfn, dModel)
                val down = readProj(dModel, dFfn)
                layers.add(LayerWeights(norm1, qp, kp, vp, op, norm2, gate, up, down))
            }

            val finalNorm = FloatArray(dModel)
            for (i in 0 until dModel) finalNorm[i] = buf.float

            // headDim and the rotary tables are derived by the constructor from these dimensions.
            return MivifenPureEngine(vocabSize, dModel, nLayers, nHeads, dFfn, maxSeqLen, tokEmb, layers, finalNorm)
        }
    }
}
