/*
 * Encodes text into byte-level BPE token ids and decodes ids back into text. load reads a JSON
 * vocabulary and a merges list to build the lookup tables, and the constructor fills a
 * byte-to-character table. encode cuts out the special tags and maps the UTF-8 bytes of each other
 * chunk through that table. It then merges the pieces by rank in bpeWord and looks each piece up
 * in the vocabulary. decode turns the space and newline markers back into text.
 */
package com.mivifen.digital

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

class MivifenTokenizer(
    private val idToToken: Array<String>,
    private val tokenToId: HashMap<String, Int>,
    private val merges: HashMap<String, Int>
) {
    /**
     * Indexed by unsigned byte value; the init block fills every slot.
     */
    private val byteToChar = Array(256) { "" }
    /**
     * The inverse of byteToChar, which decode uses to turn byte characters back into bytes.
     */
    private val charToByte = HashMap<Char, Int>()

    init {
        // Replica estatica do dicionario bytes_to_unicode do HuggingFace
        val bs = mutableListOf<Int>()
        for (i in 33..126) bs.add(i)
        for (i in 161..172) bs.add(i)
        for (i in 174..255) bs.add(i)
        val cs = bs.toMutableList()
        // The 68 bytes missing from bs get characters from 256 upward in byte order, so byte 10
        // becomes 266 (Ċ) and byte 32 becomes 288 (Ġ), the two markers that decode looks for.
        var n = 0
        for (b in 0..255) {
            if (b !in bs) {
                bs.add(b)
                cs.add(256 + n)
                n++
            }
        }
        for (i in bs.indices) {
            byteToChar[bs[i]] = cs[i].toChar().toString()
            charToByte[cs[i].toChar()] = bs[i]
        }
    }

    /**
     * Repeatedly merges the adjacent pair with the lowest rank until no pair is in merges; with
     * ranks "b c"=2 and "a b"=5, "abc" becomes ["a","bc"] and stops there unless "a bc" has a
     * rank.
     */
    private fun bpeWord(word: String): List<String> {
        val chars = word.map { it.toString() }.toMutableList()
        while (chars.size > 1) {
            var minRank = Int.MAX_VALUE
            var minIdx = -1
            for (i in 0 until chars.size - 1) {
                val pairKey = "${chars[i]} ${chars[i + 1]}"
                val rank = merges[pairKey]
                if (rank != null && rank < minRank) {
                    minRank = rank
                    minIdx = i
                }
            }
            if (minRank == Int.MAX_VALUE || minIdx == -1) break
            val mergedPiece = chars[minIdx] + chars[minIdx + 1]
            chars[minIdx] = mergedPiece
            chars.removeAt(minIdx + 1)
        }
        return chars
    }

    fun encode(text: String): IntArray {
        val tokens = mutableListOf<Int>()
        // Special tags are cut out first so each emits its own single id instead of being split by
        // BPE; a tag missing from the vocabulary adds nothing.
        val specialPattern = Pattern.compile("(<user>|<assistant>|<eos>|<bos>)")
        val matcher = specialPattern.matcher(text)
        var lastIdx = 0

        while (matcher.find()) {
            if (matcher.start() > lastIdx) {
                encodeChunk(text.substring(lastIdx, matcher.start()), tokens)
            }
            val specialTag = matcher.group()
            tokenToId[specialTag]?.let { tokens.add(it) }
            lastIdx = matcher.end()
        }
        if (lastIdx < text.length) {
            encodeChunk(text.substring(lastIdx), tokens)
        }
        return tokens.toIntArray()
    }

    private fun encodeChunk(chunk: String, outTokens: MutableList<Int>) {
        val rawBytes = chunk.toByteArray(Charsets.UTF_8)
        val mapped = StringBuilder()
        for (b in rawBytes) {
            // Masking with 0xFF turns the signed byte into 0..255, so -61 becomes 195.
            mapped.append(byteToChar[b.toInt() and 0xFF])
        }
        val mappedStr = mapped.toString()
        // The mapped string holds no whitespace: bytes 9 to 13 became ĉ to č and the space Ġ.
        // Words are cut at those characters, each keeping one leading Ġ, so merges stay inside a
        // word.
        val wordPattern = Pattern.compile("Ġ?[^\u0109-\u010DĠ]+|[\u0109-\u010DĠ]+(?![^\u0109-\u010DĠ])|[\u0109-\u010DĠ]+")
        val wordMatcher = wordPattern.matcher(mappedStr)

        while (wordMatcher.find()) {
            val word = wordMatcher.group()
            val pieces = bpeWord(word)
            for (p in pieces) {
                // Pieces with no vocabulary entry are dropped and leave no placeholder.
                tokenToId[p]?.let { outTokens.add(it) }
            }
        }
    }

    fun decode(tokenIds: IntArray): String {
        val sb = StringBuilder()
        for (id in tokenIds) {
            // Ids outside the table are skipped; the final trim removes the space added by a
            // leading Ġ on the first piece.
            if (id in idToToken.indices) {
                var piece = idToToken[id]
                if (piece.startsWith("Ġ")) {
                    sb.append(" ")
                    piece = piece.substring(1)
                }
                piece = piece.replace("Ċ", "\n")
                if (piece != "<pad>" && piece != "<unk>" && piece != "<bos>" && piece != "<eos>") {
                    sb.append(piece)
                }
            }
        }
        // Byte characters go back to their bytes, which are read as UTF-8; the spaces and newlines
        // put in above are not byte characters and keep their own code.
        val bytes = ByteArrayOutputStream()
        for (c in sb) bytes.write(charToByte[c] ?: c.code)
        return bytes.toString("UTF-8").trim()
    }

    companion object {
        @Throws(IOException::class, JSONException::class)
        fun load(vocabStream: InputStream, mergesStream: InputStream): MivifenTokenizer {
            val reader = vocabStream.bufferedReader()
            val jsonString = reader.use { it.readText() }
            val json = JSONObject(jsonString)

            var maxId = 0
            val tokenToId = HashMap<String, Int>(json.length())
            val keys = json.keys()
            while (keys.hasNext()) {
                val token = keys.next()
                val id = json.getInt(token)
                tokenToId[token] = id
                if (id > maxId) maxId = id
            }

            // Sized by the largest id; ids with no token keep an empty string.
            val idToToken = Array(maxId + 1) { "" }
            for ((tok, id) in tokenToId) {
                idToToken[id] = tok
            }

            val merges = HashMap<String, Int>()
            // Rank follows the order of valid lines, so earlier merges win in bpeWord; blank
            // lines, lines starting with # and lines without exactly two parts get no rank.
            var rank = 0
            mergesStream.bufferedReader().forEachLine { line ->
                val trimmed = line.trim()
                if (trimmed.isNotEmpty() && !trimmed.startsWith("#")) {
                    val parts = trimmed.split(" ")
                    if (parts.size == 2) {
                        merges["${parts[0]} ${parts[1]}"] = rank
                        rank++
                    }
                }
            }
            return MivifenTokenizer(idToToken, tokenToId, merges)
        }
    }
}
