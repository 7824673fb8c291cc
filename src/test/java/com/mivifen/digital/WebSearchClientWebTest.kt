package com.mivifen.digital

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Runs the web lookups against the stand-in server in stubs/web, started on a free port. */
class WebSearchClientWebTest {

    companion object {
        private lateinit var server: Process
        private lateinit var base: String

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            val port = ServerSocket(0).use { it.localPort }
            val java = File(System.getProperty("java.home"), "bin/java").path
            server = ProcessBuilder(java, "stubs/web/WebStandIn.java", port.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            base = "http://127.0.0.1:$port"
            val deadline = System.currentTimeMillis() + 60_000
            while (true) {
                try {
                    Socket("127.0.0.1", port).close()
                    break
                } catch (e: Exception) {
                    check(System.currentTimeMillis() < deadline && server.isAlive) { "stand-in did not start" }
                    Thread.sleep(100)
                }
            }
            System.setProperty("mivifen.web.base", base)
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            System.clearProperty("mivifen.web.base")
            server.destroy()
        }
    }

    private fun wiki(query: String) = runBlocking { WebSearchClient.searchWikipedia(query) }

    @Test
    fun directSummaryAnswers() {
        assertEquals(
            "**Volcano** (Rupture in a planet's crust):\nA volcano is a rupture in the crust of a planet that lets hot lava, " +
                "volcanic ash and gases escape from a magma chamber below the surface. Volcanoes are common where tectonic " +
                "plates meet. Some are dormant.",
            wiki("what is a volcano?")
        )
    }

    @Test
    fun careerQuestionGoesThroughMappedTopicAndCareerAnswer() {
        val answer = wiki("btech padicha enna job kidaikkum")!!
        assertTrue(answer.startsWith("**B.Tech (Bachelor of Technology)**:\nB.Tech mudithal neenga"))
        val english = wiki("btech mudicha")!!
        assertTrue(english.startsWith("**Bachelor of Technology** (Undergraduate academic degree):\nA Bachelor of Technology"))
        assertTrue(english.endsWith("qualify for higher advanced studies."))
    }

    @Test
    fun searchStagesSkipFilmAndDisambiguationPages() {
        assertTrue(wiki("titanic")!!.startsWith("**RMS Titanic** (British ocean liner):"))
        assertTrue(wiki("what is mercury")!!.startsWith("**Mercury (planet)** (Smallest planet in the Solar System):"))
    }

    @Test
    fun openSearchPrefixFindsTitle() {
        assertTrue(wiki("where is tiruchi")!!.startsWith("**Tiruchirappalli** (City in Tamil Nadu, India):"))
    }

    @Test
    fun tamilScriptQuestionUsesTamilWiki() {
        assertEquals("**தமிழ்நாடு** (இந்திய மாநிலம்):\nதமிழ்நாடு இந்தியாவின் தெற்கே உள்ள ஒரு மாநிலம். இதன் தலைநகரம் சென்னை.",
            wiki("தமிழ்நாடு என்றால் என்ன?"))
    }

    @Test
    fun cannedReplyMakesNoRequest() {
        ServerSocket(0).use { listener ->
            listener.soTimeout = 300
            System.setProperty("mivifen.web.base", "http://127.0.0.1:${listener.localPort}")
            try {
                assertTrue(wiki("who invented the telephone")!!.startsWith("**Inventor of the Telephone**:"))
                assertNull(wiki("?!"))
                try {
                    listener.accept().close()
                    throw AssertionError("a request was made")
                } catch (expected: SocketTimeoutException) {
                }
            } finally {
                System.setProperty("mivifen.web.base", base)
            }
        }
    }

    @Test
    fun missGivesNull() {
        assertNull(wiki("what is a quasar"))
        assertNull(runBlocking { WebSearchClient.searchDuckDuckGo("what is a quasar") })
    }

    @Test
    fun duckDuckGoAndLiveWebFallback() {
        val ddg = runBlocking { WebSearchClient.searchDuckDuckGo("tell me about volcano") }!!
        assertTrue(ddg.startsWith("**Volcano**:\nA volcano is a rupture"))
        assertTrue(ddg.endsWith("Others erupt often."))
        assertTrue(runBlocking { WebSearchClient.searchLiveWeb("where is tiruchi") }!!.startsWith("**Tiruchirappalli**"))
    }
}
