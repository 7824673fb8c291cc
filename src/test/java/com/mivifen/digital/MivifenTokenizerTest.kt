package com.mivifen.digital

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MivifenTokenizerTest {

    @Test
    fun contextPromptRoundTrips() {
        val ids = JSONObject(ModelFiles.vocab.readText())
        val prompt = WebSearchClient.buildContextPrompt("Water boils at the sea level.", "what is the boiling point?")
        val tokenizer = ModelFiles.tokenizer()
        val tokens = tokenizer.encode(prompt)

        assertEquals(ids.getInt("<user>"), tokens.first())
        assertEquals(1, tokens.count { it == ids.getInt("<assistant>") })
        assertFalse(tokens.contains(ids.getInt("<")))
        assertEquals(2, tokens.count { it == ids.getInt("Ġthe") })
        assertTrue(tokens.contains(ids.getInt("in")))
        assertEquals(prompt.trim(), tokenizer.decode(tokens))
    }
}
