package com.mivifen.digital

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WebSearchClientOfflineTest {

    @Test
    fun roleQuestionsKeepTheirRole() {
        assertEquals("Prime Minister of india", WebSearchClient.cleanQueryText("india oda pm yaaru?"))
        assertTrue(runBlocking { WebSearchClient.searchWikipedia("who is the CEO of google") }!!.startsWith("**CEO of Google**"))
    }

    @Test
    fun offlineAnswerPicksWordingByLanguage() {
        assertTrue(WebSearchClient.isThanglish("speed of light enna"))
        assertFalse(WebSearchClient.isThanglish("what is the speed of light"))
        assertTrue(WebSearchClient.getOfflineAnswer("what is the speed of light")!!.startsWith("**Speed of Light**:"))
        assertTrue(WebSearchClient.getOfflineAnswer("speed of light enna")!!.startsWith("**Speed of Light (Oliyin Vegam)**:"))
        assertNull(WebSearchClient.getOfflineAnswer("what is a quasar"))
    }

    @Test
    fun contextPromptWrapsQueryWithOptionalContext() {
        assertEquals("<user>\nContext: Water is H2O.\nwhat is water\n<assistant>\n",
            WebSearchClient.buildContextPrompt("Water is H2O.", "what is water"))
        assertEquals("<user>\nwhat is water\n<assistant>\n", WebSearchClient.buildContextPrompt("  ", "what is water"))
    }
}
