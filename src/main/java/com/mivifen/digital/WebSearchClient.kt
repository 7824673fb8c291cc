/*
 * Resolves a free-text question to a Wikipedia article summary on the IO dispatcher, returning the
 * first summary that fetchRestSummary yields across four lookups tried in order. The cleaned query
 * is tried directly, then a mapped topic, then titles from full-text search, then the top
 * OpenSearch title. All stages query one domain chosen from the query's script. When
 * isCareerOrStudyQuery holds, the summary goes through formatCareerAnswer together with the title
 * that matched. A null result means every stage failed.
 */
package com.mivifen.digital

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object WebSearchClient {

    /**
     * Fetches a summary from Wikipedia, trying the REST summary first and then
     * the search and OpenSearch APIs as fallbacks.
     */
    suspend fun searchWikipedia(query: String): String? = withContext(Dispatchers.IO) {
        val isTamil = containsTamil(query)
        // The domain is fixed here for all four stages, so a query for which containsTamil is true
        // never falls back to the English wiki.
        val domain = if (isTamil) "ta.wikipedia.org" else "en.wikipedia.org"
        
        // Question and exclamation marks are dropped before cleaning; the career and Thanglish
        // checks below run on this trimmed text, not on the cleaned one.
        val trimmedQuery = query.trim().replace("?", "").replace("!", "").trim()
        val cleanQuery = cleanQueryText(trimmedQuery)
        // A query that cleans down to nothing returns null before any network request is made.
        if (cleanQuery.isBlank()) return@withContext null

        val isCareerQuery = isCareerOrStudyQuery(trimmedQuery)
        val isThanglishMode = isThanglish(trimmedQuery)

        // 1. Direct REST summary fetch
        val summaryRaw = fetchRestSummary(domain, cleanQuery)
        if (summaryRaw != null) {
            return@withContext if (isCareerQuery) formatCareerAnswer(cleanQuery, summaryRaw, isThanglishMode) else summaryRaw
        }

        // 2. Try mapped topic if clean query match failed
        val mappedTopic = mapCommonTopic(cleanQuery)
        // The mapped topic is fetched only when it differs from the cleaned query, so the same
        // title is never requested twice.
        if (mappedTopic != null && mappedTopic != cleanQuery) {
            val mappedSummaryRaw = fetchRestSummary(domain, mappedTopic)
            if (mappedSummaryRaw != null) {
                return@withContext if (isCareerQuery) formatCareerAnswer(mappedTopic, mappedSummaryRaw, isThanglishMode) else mappedSummaryRaw
            }
        }

        // 3. DYNAMIC SEARCH FALLBACK (action=query list=search)
        try {
            val encodedSearchQuery = URLEncoder.encode(cleanQuery, "UTF-8")
            // srlimit=5 asks for five hits, though the loop below examines at most four of them.
            val searchUrlStr = "https://$domain/w/api.php?action=query&list=search&srsearch=$encodedSearchQuery&srlimit=5&format=json&utf8="
            val searchUrlObj = URL(searchUrlStr)
            val searchConn = searchUrlObj.openConnection() as HttpURLConnection
            searchConn.requestMethod = "GET"
            searchConn.connectTimeout = 3500
            searchConn.readTimeout = 3500
            searchConn.setRequestProperty("User-Agent", "SampleCo-Assistant/1.0 (Linux; Android 14; Mobile; https://sampleco.example)")

            // Any status other than 200 ends this stage silently and control moves on to
            // OpenSearch.
            if (searchConn.responseCode == HttpURLConnection.HTTP_OK) {
                val searchResponse = searchConn.inputStream.bufferedReader().use { it.readText() }
                val searchJson = JSONObject(searchResponse)
                val searchResults = searchJson.optJSONObject("query")?.optJSONArray("search")
                
                if (searchResults != null && searchResults.length() > 0) {
                    val searchCount = Math.min(searchResults.length(), 4)
                    for (i in 0 until searchCount) {
                        val item = searchResults.getJSONObject(i)
                        val title = item.optString("title")
                        
                        // Film, song and list pages are skipped; each remaining title costs one
                        // more summary request, tried in result order until one succeeds.
                        if (title.contains("(film)", ignoreCase = true) || 
                            title.contains("(song)", ignoreCase = true) ||
                            title.contains("List of", ignoreCase = true)) {
                            continue
                        }
                        
                        val topSummaryRaw = fetchRestSummary(domain, title)
                        if (topSummaryRaw != null) {
                            return@withContext if (isCareerQuery) formatCareerAnswer(title, topSummaryRaw, isThanglishMode) else topSummaryRaw
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }

        // 4. Final fallback: OpenSearch
        try {
            val encodedCleanQuery = URLEncoder.encode(cleanQuery, "UTF-8")
            val openSearchUrlStr = "https://$domain/w/api.php?action=opensearch&search=$encodedCleanQuery&limit=1&format=json"
            val openSearchUrlObj = URL(openSearchUrlStr)
            val openSearchConn = openSearchUrlObj.openConnection() as HttpURLConnection
            openSearchConn.requestMethod = "GET"
            openSearchConn.connectTimeout = 3000
            openSearchConn.readTimeout = 3000
            openSearchConn.setRequestProperty("User-Agent", "SampleCo-Assistant/1.0 (Linux; Android 14; Mobile; https://sampleco.example)")

            if (openSearchConn.responseCode == HttpURLConnection.HTTP_OK) {
                val openSearchResponse = openSearchConn.inputStream.bufferedReader().use { it.readText() }
                val openSearchArray = JSONArray(openSearchResponse)
                // An OpenSearch reply is a JSON array whose second element holds the matching
                // titles; only the first title is tried.
                val titlesArray = openSearchArray.optJSONArray(1)
                if (titlesArray != null && titlesArray.length() > 0) {
                    val topTitle = titlesArray.getString(0)
                    val topSummaryRaw = fetchRestSummary(domain, topTitle)
                    if (topSummaryRaw != null) {
                        return@withContext if (isCareerQuery) formatCareerAnswer(topTitle, topSummaryRaw, isThanglishMode) else topSummaryRaw
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }

        // Reached only when no stage produced a summary or each failed with an exception.
        null
    }

}
