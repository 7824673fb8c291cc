package com.mivifen.digital

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MivifenEngineTest {
    private val prompt = ModelFiles.promptTokens()

    @Test
    fun greedyOutputEqualsPureEngineInBothFormats() {
        for (file in listOf(ModelFiles.float32, ModelFiles.int8)) {
            val pure = file.inputStream().use { MivifenPureEngine.fromInputStream(it) }
            val expected = pure.generate(prompt, 24, eosId = -1, temperature = 0f)
            MivifenEngine.load(file).use { engine ->
                assertArrayEquals(expected, engine.generate(prompt, 24, eosId = -1, temperature = 0f))
                engine.resetCache()
                assertArrayEquals(expected, engine.generate(prompt, 24, eosId = -1, temperature = 0f))
            }
        }
    }

    @Test
    fun sampledOutputStaysInVocabulary() {
        val vocabSize = JSONObject(ModelFiles.vocab.readText()).length()
        MivifenEngine.load(ModelFiles.int8).use { engine ->
            val sampled = engine.generate(prompt, 24, eosId = -1)
            assertEquals(24, sampled.size)
            assertTrue(sampled.all { it in 0 until vocabSize })
            assertThrows(ArrayIndexOutOfBoundsException::class.java) { engine.generate(intArrayOf(vocabSize)) }
            assertThrows(ArrayIndexOutOfBoundsException::class.java) { engine.generate(IntArray(2049)) }
        }
    }

    @Test
    fun closedMissingAndTruncatedModelsFail() {
        val engine = MivifenEngine.load(ModelFiles.float32)
        engine.close()
        assertThrows(IllegalStateException::class.java) { engine.generate(prompt) }
        assertThrows(IllegalArgumentException::class.java) { MivifenEngine.load(File("stubs/model/missing.bin")) }
        val truncated = File.createTempFile("truncated", ".bin")
        try {
            truncated.writeBytes(ModelFiles.int8.readBytes().copyOf(20_000))
            assertThrows(IllegalStateException::class.java) { MivifenEngine.load(truncated) }
        } finally {
            truncated.delete()
        }
    }
}
