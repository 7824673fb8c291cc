/*
 * The library's example, joining its parts as an assistant app would: a coding answer or a web
 * lookup gives the context, buildContextPrompt wraps the question around it, and the tokenizer and
 * the native engine, loaded from the stand-in files in stubs/model, generate a reply. Run it from
 * the project root as the README shows; it is not part of the library's jar.
 */
package com.mivifen.digital.example

import com.mivifen.digital.CodeAssistant
import com.mivifen.digital.MivifenEngine
import com.mivifen.digital.MivifenTokenizer
import com.mivifen.digital.WebSearchClient
import java.io.File
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    val question = args.joinToString(" ")
    val context = CodeAssistant.getCodeSnippet(question) ?: runBlocking { WebSearchClient.searchLiveWeb(question) }
    println(if (context != null) "Context:\n$context\n" else "No context found.\n")

    val prompt = WebSearchClient.buildContextPrompt(context, question)
    val tokenizer = MivifenTokenizer.load(File("stubs/model/vocab.json").inputStream(), File("stubs/model/merges.txt").inputStream())
    MivifenEngine.load(File("stubs/model/model-int8.bin")).use { engine ->
        val reply = engine.generate(tokenizer.encode(prompt), maxNewTokens = 48)
        println("Reply:\n" + tokenizer.decode(reply))
    }
}
