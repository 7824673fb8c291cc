package com.mivifen.digital

import java.io.File

/** The stand-in model files in stubs/model. */
object ModelFiles {
    val vocab = File("stubs/model/vocab.json")
    val float32 = File("stubs/model/model-f32.bin")
    val int8 = File("stubs/model/model-int8.bin")

    fun tokenizer() = MivifenTokenizer.load(vocab.inputStream(), File("stubs/model/merges.txt").inputStream())

    fun promptTokens() = tokenizer().encode(WebSearchClient.buildContextPrompt("Water boils at the sea level.", "what is the boiling point?"))
}
