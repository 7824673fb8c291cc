package com.mivifen.digital

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MivifenPureEngineTest {
    private val engine = ModelFiles.float32.inputStream().use { MivifenPureEngine.fromInputStream(it) }
    private val prompt = ModelFiles.promptTokens()

    @Test
    fun greedyOutputRepeats() {
        val first = engine.generate(prompt, 12, eosId = -1, temperature = 0f)
        assertEquals(12, first.size)
        assertArrayEquals(first, engine.generate(prompt, 12, eosId = -1, temperature = 0f))
    }

    @Test
    fun stopsAtEosAndIncludesIt() {
        val free = engine.generate(prompt, 12, eosId = -1, temperature = 0f)
        val eos = free[4]
        val stopped = engine.generate(prompt, 12, eosId = eos, temperature = 0f)
        assertArrayEquals(free.copyOf(free.indexOf(eos) + 1), stopped)
    }

    @Test
    fun stopsWhenCachesAreFull() {
        val longPrompt = IntArray(engine.maxSeqLen - 2) { prompt[it % prompt.size] }
        assertEquals(2, engine.generate(longPrompt, 10, eosId = -1, temperature = 0f).size)
    }
}
