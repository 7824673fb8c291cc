package com.mivifen.digital

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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

    @Test
    fun accentsTabsAndSpacesRoundTrip() {
        val tokenizer = ModelFiles.tokenizer()
        val text = "Café\tau  lait, naïve\nend"
        assertEquals(text, tokenizer.decode(tokenizer.encode(text)))
    }

    @Test
    fun mergesStayInsideAWord() {
        val pieces = arrayOf("t", "h", "e", "Ġ", "eĠ")
        val tokenizer = MivifenTokenizer(pieces, HashMap(pieces.withIndex().associate { it.value to it.index }), hashMapOf("e Ġ" to 0))
        assertArrayEquals(intArrayOf(0, 1, 2, 3, 0, 1, 2), tokenizer.encode("the the"))
    }
}
