/*
 * Resolves a free-text question to a Wikipedia article summary on the IO dispatcher. A query that
 * cleans to blank gives null with no request. A few concepts are mapped to fixed page titles, and
 * a canned reply from getOfflineAnswer for the mapped query is returned when there is one. Otherwise
 * the first summary that fetchRestSummary yields across four lookups tried in order is returned.
 * The mapped query is tried directly, then a mapped topic, then titles from full-text search, then
 * the top OpenSearch title. All stages query one domain chosen from the query's script. When
 * isCareerOrStudyQuery holds, the summary goes through formatCareerAnswer together with the title
 * that matched. A null result means every stage failed.
 *
 * Answers short general-knowledge questions, typed in English or in romanized Tamil, either from a
 * fixed table of canned replies or from article summaries fetched over HTTP, and builds a
 * chat-style prompt around an answer. A query flows through searchWikipedia, which normalizes it
 * with cleanQueryText and maps a few concepts to fixed page titles. It then asks getOfflineAnswer
 * for a canned reply, and only after that runs the four network stages above. isThanglish chooses
 * between the two wordings of several canned replies, and the career helpers classify a query,
 * map short course names to page titles and extend a summary. The object keeps no mutable state,
 * so calls can come in any order from any thread, and only the network path blocks.
 */
package com.mivifen.digital

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton holding only the constant below, so concurrent calls share nothing.
 */
object WebSearchClient {
    
    /**
     * Sent as the User-Agent header on every request made by fetchRestSummary and searchDuckDuckGo.
     */
    private const val USER_AGENT = "ExampleAssistant/1.0 (Linux; Android 14; Mobile; https://assistant.example)"

    /**
     * Opens https://DOMAIN/PATH as given, or BASE/DOMAIN/PATH when the JVM system property
     * mivifen.web.base names a base such as http://127.0.0.1:8089 (the stand-in in stubs/web).
     */
    private fun webUrl(url: String): URL {
        val base = System.getProperty("mivifen.web.base") ?: return URL(url)
        return URL(base.trimEnd('/') + "/" + url.removePrefix("https://"))
    }

    /**
     * Returns true as soon as any character falls in the Tamil Unicode block, and false for an
     * empty string. isThanglish relies on this to treat text in native script as not romanized.
     */
    internal fun containsTamil(text: String): Boolean {
        // Unicode block for Tamil: 0x0B80 to 0x0BFF
        return text.any { it.code in 0x0B80..0x0BFF }
    }

    /**
     * Reduces a question to a bare topic in three stages: a possessive pattern that returns at
     * once, removal of one English question prefix, then deletion of listed romanized and
     * Tamil-script filler phrases. The result feeds the keyword checks in getOfflineAnswer and the
     * page-title lookup in searchWikipedia.
     */
    fun cleanQueryText(query: String): String {
        var clean = query.trim()
        // Removes every '?', '!' and '.' anywhere in the text, not only at the end, so "b.tech"
        // becomes "btech" and decimal points vanish too.
        clean = clean.replace("?", "").replace("!", "").replace(".", "").trim()
        
        // 1. Pattern: [Entity] oda [Position/Role, e.g. CM, PM, Capital] yaaru...
        val possessivePattern = Regex("^(.*?)\\s+oda\\s+(.*?)\\s+(yaaru|yaar|enna|edhu|ethu|engae|enga)$", RegexOption.IGNORE_CASE)
        // The pattern is anchored at both ends and its groups are lazy. The entity is therefore
        // everything before the first " oda ", and the position is everything between that and the
        // final question word. Example: "india oda pm yaaru?" loses the '?' and matches with
        // entity "india" and position "pm". It returns "Prime Minister of India" and skips the
        // prefix and phrase stages entirely.
        val possessiveMatch = possessivePattern.find(clean)
        if (possessiveMatch != null) {
            val entity = possessiveMatch.groupValues[1].trim()
            // Only the first " oda " splits entity from role, so "x oda y oda cm yaaru" yields the
            // position "y oda cm", which is not expanded, and returns "y oda cm of x".
            val rawPosition = possessiveMatch.groupValues[2].trim()
            // Only "cm" and "pm" are expanded, case-insensitively, and any other role text is kept
            // as typed. For example "india oda capital enna" gives "capital of india".
            val position = when {
                rawPosition.equals("cm", ignoreCase = true) -> "Chief Minister"
                rawPosition.equals("pm", ignoreCase = true) -> "Prime Minister"
                else -> rawPosition
            }
            return "$position of $entity"
        }

        // 2. Standard English prefixes removal
        val engPrefixes = listOf(
            "who is the father of ", "who was the father of ", "who is the creator of ",
            "who is the inventor of ", "who invented the ", "who invented ", "who discovered ",
            "who is the ceo of ", "who is the founder of ", "who is the ", "who was the ",
            "who is ", "who was ", "who are ", "what is the formula of ", "what is the chemical formula of ",
            "what is the formula for ", "what is the capital of ", "what is the ", "what is a ",
            "what is an ", "what is ", "what are ", "where is the ", "where is ",
            "when was ", "when did ", "how many ", "how does ", "how to ",
            "tell me about ", "explain about ", "tell about ", "can you explain ", "describe "
        )
        // Prefixes are tried in list order and the loop stops at the first match, so only one
        // prefix is ever applied. A longer prefix placed after a shorter one that it begins with
        // would never be used, which is why "who is the father of " sits ahead of "who is the ".
        for (prefix in engPrefixes) {
            if (clean.startsWith(prefix, ignoreCase = true)) {
                // startsWith ignored case, and the matched span has the same length as the prefix,
                // so cutting prefix.length characters removes exactly the prefix.
                clean = clean.substring(prefix.length).trim()
                // Puts back a role keyword that the removed prefix carried, so the "father",
                // "inventor" and "capital" groups in getOfflineAnswer still see it. Example: "Who
                // invented the telephone" first becomes "telephone" and then "inventor of
                // telephone".
                if (prefix.contains("father of")) clean = "father of $clean"
                else if (prefix.contains("inventor of") || prefix.contains("invented")) clean = "inventor of $clean"
                else if (prefix.contains("founder of")) clean = "founder of $clean"
                else if (prefix.contains("ceo of")) clean = "ceo of $clean"
                else if (prefix.contains("capital of")) clean = "capital of $clean"
                break
            }
        }

        // 3. Tamil remove words (filler words, colloquial phrases)
        val phrasesToRemove = listOf(
            "padicha enna aagalaam", "padicha enna aagalam", "padicha enna agalam",
            "padicha enna panna mudiyum", "padicha enna job kidaikkum", "padicha enna job",
            "padicha enna vela", "padicha enna velai", "padicha enna",
            "padikkanum nu sollu", "padikkanum", "padithal enna", "padithal", "padika", "padicha",
            "mudicha enna", "mudichitu enna", "mudichitu", "mudicha",
            "kathukita enna", "kathukitta enna", "kathukita", "kathukitta",
            "senja enna", "senja", "aaga enna padikkanum", "aaga enna pannanum", "aaga enna",
            "aguradhuku enna", "aaguradhuku enna",
            "kandupidichadhu yaaru", "kandupidichathu yaaru", "kandupidichadhu", "kandupidichathu", "kandupidicha",
            "patti konjam sollu", "pathi konjam sollu", "paththi konjam sollu",
            "patti sollu", "patti sollunga", "patti explain pannu",
            "pathi sollu", "pathi sollunga", "pathi explain pannu",
            "paththi sollu", "paththi sollunga", "paththi explain pannu",
            "konjam sollu", "konjam sollunga", "konjam explain pannu", "solla mudiyuma", "explain pannu",
            "pathina enna", "pathina", "na enna", "nu sollu", "endral enna",
            "enga irukku", "engae irukku", "eppo nadandhadhu", "eppodhu nadandhadhu",
            "enna aagalaam", "enna aagalam", "enna agalam", "enna panna mudiyum",
            "enna job kidaikkum", "enna job", "enna vela", "enna velai",
            "epdi aagalaam", "epdi aagalam", "epdi aaguradhu", "epdi panradhu",
            "epdi pannanum", "epdi nadakkum",
            "yaaru", "yaar", "enna", "edhu", "ethu", "engae", "enga",
            "eppadi", "epdi", "eppo", "eppodhu",
            "patti", "pathi", "paththi", "patri", "patthi",
            "oda",
            "பற்றி கூறு", "பற்றி சொல்", "பற்றி சொல்லுங்க", "என்றால் என்ன", "யார்", "என்ன"
        )
        // Each phrase is escaped, wrapped in word boundaries and matched case-insensitively, then
        // replaced with a space so the words around it do not fuse. Longer phrases come before the
        // shorter words they contain, so a whole phrase goes in one step. For example "python
        // padicha enna job kidaikkum" loses "padicha enna job kidaikkum" and leaves "python".
        // Removal runs on the output of the earlier stages, so it also hits words left behind
        // after an English prefix.
        for (phrase in phrasesToRemove) {
            clean = clean.replace(Regex("(?i)\\b" + Regex.escape(phrase) + "\\b"), " ")
        }
        // Collapses the runs of spaces left by the removals and trims both ends.
        clean = clean.replace(Regex("\\s+"), " ").trim()
        // Fallback for when everything was filler: "enna?" strips to an empty string, so the
        // function returns "enna" instead. The fallback repeats only the punctuation strip, not
        // the prefix or phrase removal.
        if (clean.length < 2) {
            clean = query.trim().replace("?", "").replace("!", "").replace(".", "").trim() // fallback
        }
        return clean
    }

    /**
     * Looks up a canned reply through an ordered chain of keyword checks and returns the first one
     * that fires, or null when none does. Each reply is a bold header, a newline and the text. A
     * query that hits keywords of two groups gets the earlier group's reply. A group whose inner
     * checks all miss falls through to the next group instead of ending the search.
     */
    fun getOfflineAnswer(query: String): String? {
        // Raw view: the query lowercased with the same punctuation strip. It still holds question
        // words such as "who", "invent" or "first" that cleanQueryText removes, so checks that
        // depend on those words read this value.
        val qLower = query.lowercase().replace("?", "").replace("!", "").replace(".", "").trim()
        // Lowercased here because cleanQueryText keeps the input's case.
        val clean = cleanQueryText(query).lowercase()

        // 1. Literature
        if (clean.contains("kamba") || qLower.contains("kamba")) {
            return "**Author of Kamba Ramayanam**:\nKambar (Kavichakravarty Kambar) wrote the celebrated Tamil epic Kamba Ramayanam (Ramavataram) in the 12th century."
        }
        if (clean.contains("silapathikaram") || qLower.contains("silapathikaram")) {
            return "**Author of Silappatikaram**:\nIlango Adigal, a Jain monk and Chera prince, wrote the classical Tamil epic Silappatikaram."
        }
        if (clean.contains("manimekalai") || qLower.contains("manimekalai")) {
            return "**Author of Manimekalai**:\nKulavanigam Seethalai Sathanar wrote the Buddhist Tamil epic Manimekalai."
        }
        if (clean.contains("ponniyin selvan") || qLower.contains("ponniyin selvan")) {
            return "**Author of Ponniyin Selvan**:\nKalki Krishnamurthy wrote the historic Tamil fiction masterpiece Ponniyin Selvan."
        }
        // A Ramayana query gets a reply only when an authorship word is in the raw text; otherwise
        // it falls through to later groups. Any query containing "kamba" has already returned
        // above.
        if (clean.contains("ramayana") || qLower.contains("ramayana")) {
            if (qLower.contains("who") || qLower.contains("wrote") || qLower.contains("author") || qLower.contains("yaaru") || qLower.contains("eludhiya")) {
                return "**Author of Ramayana**:\nMaharishi Valmiki wrote the ancient Sanskrit epic Ramayana. (In Tamil literature, Kambar authored the celebrated Kamba Ramayanam)."
            }
        }
        if (clean.contains("mahabharata") || qLower.contains("mahabharata")) {
            return "**Author of Mahabharata**:\nSage Vyasa (Krishna Dvaipayana) is revered as the author and compiler of the epic Mahabharata. (In Tamil literature, Villiputhurar composed Villibharatham)."
        }
        // Matches the title alone, or "kural" together with "valluvar" in the raw text.
        if (clean.contains("thirukkural") || qLower.contains("thirukkural") || (qLower.contains("kural") && qLower.contains("valluvar"))) {
            return "**Thirukkural**:\nThirukkural was authored by the ancient Tamil poet and philosopher Thiruvalluvar. It comprises 1,330 couplets across 133 chapters on virtue, wealth, and love."
        }
        // Needs both the title in the cleaned topic and an authorship word in the raw text.
        if (clean.contains("hamlet") && (qLower.contains("wrote") || qLower.contains("author") || qLower.contains("who"))) {
            return "**Hamlet**:\nWilliam Shakespeare wrote the tragedy Hamlet around 1599–1601."
        }

        // 2. Technology Fathers/Creators
        if (clean.contains("father") || qLower.contains("father")) {
            // Inside the father group each line is a substring test on the cleaned topic, and the
            // first hit returns. The topic usually reads like "father of computer" because
            // cleanQueryText puts that keyword back. A "father" query naming none of these topics
            // continues to the inventor and later groups.
            if (clean.contains("computer")) return "**Father of the Computer**:\nCharles Babbage (1791–1871) is widely known as the 'Father of the Computer' for inventing the first mechanical computer, including the Difference Engine and Analytical Engine."
            if (clean.contains("modern computer") || clean.contains("cs")) return "**Father of Modern Computer Science**:\nAlan Turing (1912–1954) is regarded as the Father of Modern Computer Science and Artificial Intelligence for formalizing the concepts of algorithm and computation."
            if (clean.contains("ai") || clean.contains("artificial intelligence")) return "**Father of Artificial Intelligence**:\nJohn McCarthy (1927–2011) coined the term 'Artificial Intelligence' in 1955 and developed the Lisp programming language."
            if (clean.contains("biology") || clean.contains("zoology")) return "**Father of Biology**:\nAristotle (384–322 BC) is regarded as the Father of Biology and Zoology for his systematic empirical observation of living organisms."
            if (clean.contains("physics")) return "**Father of Modern Physics**:\nGalileo Galilei (and Sir Isaac Newton) are revered as the fathers of modern physics for founding observational astronomy and scientific mechanics."
            if (clean.contains("medicine")) return "**Father of Medicine**:\nHippocrates of Kos (c. 460 – c. 370 BC) is regarded as the Father of Modern Medicine."
            if (clean.contains("geometry")) return "**Father of Geometry**:\nEuclid of Alexandria is known as the Father of Geometry for his foundational work 'Elements'."
            if (clean.contains("economics")) return "**Father of Economics**:\nAdam Smith is considered the Father of Modern Economics for his 1776 work 'The Wealth of Nations'."
            if (clean.contains("nation")) return "**Father of the Nation (India)**:\nMahatma Gandhi (Mohandas Karamchand Gandhi) is honored as the Father of the Nation in India for leading the non-violent struggle for freedom."
            if (clean.contains("constitution")) return "**Father of the Indian Constitution**:\nDr. B. R. Ambedkar is recognized as the Chief Architect and Father of the Constitution of India."
            // A bare "c" can only be matched exactly, since a substring test for one letter would
            // hit almost any topic. "Who is the father of C?" cleans to exactly "father of c".
            if (clean.contains("c language") || clean == "father of c") return "**Creator of C Language**:\nDennis Ritchie developed the foundational C programming language at Bell Labs in 1972."
            if (clean.contains("python")) return "**Creator of Python**:\nGuido van Rossum created Python in 1989 at CWI in the Netherlands."
            if (clean.contains("java")) return "**Father of Java**:\nJames Gosling created the Java programming language at Sun Microsystems in 1995."
            if (clean.contains("linux")) return "**Creator of Linux**:\nLinus Torvalds created the Linux operating system kernel in 1991."
            if (clean.contains("internet")) return "**Fathers of the Internet**:\nVint Cerf and Bob Kahn are recognized as the Fathers of the Internet for co-designing the TCP/IP protocols."
        }

        // 3. Inventors & Discoveries
        if (qLower.contains("invent") || qLower.contains("discover") || qLower.contains("kandupidicha")) {
            // The gate reads the raw text because cleanQueryText strips "who discovered " and the
            // listed kandupidicha forms. Inside, most tests read the cleaned topic, and a few also
            // accept the raw text, such as "phone" or "gravity".
            if (clean.contains("telephone") || qLower.contains("phone")) return "**Inventor of the Telephone**:\nAlexander Graham Bell was awarded the first patent for the electric telephone in 1876."
            if (clean.contains("bulb") || qLower.contains("light bulb")) return "**Inventor of the Light Bulb**:\nThomas Alva Edison developed the first practical, commercially viable incandescent light bulb in 1879."
            if (clean.contains("airplane") || clean.contains("aeroplane")) return "**Inventors of the Airplane**:\nThe Wright Brothers (Orville and Wilbur Wright) made the first successful powered airplane flight on December 17, 1903."
            if (clean.contains("gravity") || qLower.contains("gravity")) return "**Discovery of Gravity**:\nSir Isaac Newton formulated the universal law of gravitation in 1687 after studying falling bodies and planetary motion."
            if (clean.contains("penicillin")) return "**Discovery of Penicillin**:\nAlexander Fleming discovered penicillin in 1928 at St Mary's Hospital, London, founding the antibiotic era."
            if (clean.contains("electricity")) return "**Discovery of Electricity**:\nBenjamin Franklin proved lightning is electrical in 1752, while Michael Faraday invented the electric motor and generator in 1831."
            if (clean.contains("television") || clean.contains("tv")) return "**Inventors of Television**:\nJohn Logie Baird demonstrated the first mechanical television (1926) and Philo Farnsworth invented the electronic television (1927)."
            if (clean.contains("radio")) return "**Inventor of the Radio**:\nGuglielmo Marconi is credited with the invention of long-distance radio transmission in 1895."
            if (clean.contains("steam engine")) return "**Inventor of the Steam Engine**:\nJames Watt developed the efficient condensing steam engine in 1776, powering the Industrial Revolution."
        }

        // 4. Extremes & World Records
        if (qLower.contains("moon") && (qLower.contains("first") || qLower.contains("man") || qLower.contains("who"))) {
            // Each record reply needs a subject word and a qualifier word in the raw text. For
            // example "who was the first man on the moon" has both "moon" and "first".
            return "**First Person on the Moon**:\nNeil Armstrong was the first human to walk on the Moon on July 20, 1969, during NASA's Apollo 11 mission, proclaiming 'That's one small step for man, one giant leap for mankind.'"
        }
        if (qLower.contains("space") && (qLower.contains("first") || qLower.contains("human") || qLower.contains("man"))) {
            return "**First Person in Space**:\nSoviet cosmonaut Yuri Gagarin became the first human to travel into outer space on April 12, 1961, aboard Vostok 1."
        }
        if (qLower.contains("tallest") && (qLower.contains("building") || qLower.contains("tower"))) {
            return "**Tallest Building in the World**:\nBurj Khalifa in Dubai, United Arab Emirates, is the world's tallest building, standing at 828 meters (2,717 feet)."
        }
        if (qLower.contains("largest") && (qLower.contains("animal") || qLower.contains("creature"))) {
            return "**Largest Animal in the World**:\nThe Blue Whale (Balaenoptera musculus) is the largest animal to ever exist, reaching lengths of up to 30 meters (98 ft) and weights up to 190 tonnes."
        }
        if (qLower.contains("fastest") && (qLower.contains("animal") || qLower.contains("land"))) {
            return "**Fastest Animals on Earth**:\nThe Peregrine Falcon is the fastest animal on Earth (diving speed exceeds 320 km/h / 200 mph), while the Cheetah is the fastest land animal (~120 km/h / 75 mph)."
        }
        // Matches on either the cleaned phrase "highest mountain", the name in the raw text, or
        // "highest" together with "peak".
        if (clean.contains("highest mountain") || qLower.contains("mount everest") || (qLower.contains("highest") && qLower.contains("peak"))) {
            return "**Mount Everest**:\nMount Everest is Earth's highest mountain above sea level, located in the Mahalangur Himal sub-range of the Himalayas with an official elevation of 8,848.86 meters."
        }
        if (qLower.contains("longest") && qLower.contains("river")) {
            return "**Longest River in the World**:\nThe Nile River in Africa (approximately 6,650 km / 4,132 miles long) is traditionally recognized as the longest river in the world."
        }
        if (qLower.contains("largest") && qLower.contains("ocean")) {
            return "**Largest Ocean on Earth**:\nThe Pacific Ocean is the largest and deepest ocean on Earth, covering more than 30% of the planetary surface."
        }
        if (clean.contains("largest planet") || (qLower.contains("largest") && qLower.contains("planet"))) {
            return "**Largest Planet in Solar System**:\nJupiter is the largest planet in our Solar System, with more than twice the mass of all other planets combined."
        }
        if (clean.contains("smallest planet") || (qLower.contains("smallest") && qLower.contains("planet"))) {
            return "**Smallest Planet in Solar System**:\nMercury is the smallest planet in the Solar System and the closest planet to the Sun."
        }

        // 5. Political & Corporate Leaders (India, Tamil Nadu & Tech CEOs)
        if (clean.contains("ceo") || qLower.contains("ceo")) {
            // The gate accepts "ceo" in either view, but the company tests read the cleaned topic
            // only. With no company match the query falls through to the founder and political
            // checks.
            if (clean.contains("google")) return "**CEO of Google**:\nSundar Pichai is the CEO of Google (since 2015) and Alphabet Inc. (since 2019)."
            if (clean.contains("microsoft")) return "**CEO of Microsoft**:\nSatya Nadella is the Chairman and Chief Executive Officer of Microsoft (since 2014)."
            if (clean.contains("apple") || clean.contains("iphone")) return "**CEO of Apple**:\nTim Cook is the Chief Executive Officer of Apple Inc. (since August 2011)."
            if (clean.contains("tesla") || clean.contains("spacex")) return "**CEO of Tesla & SpaceX**:\nElon Musk is the CEO and product architect of Tesla, Inc., and CEO/chief engineer of SpaceX."
            if (clean.contains("meta") || clean.contains("facebook")) return "**CEO of Meta**:\nMark Zuckerberg is the founder, Chairman, and CEO of Meta Platforms (Facebook, Instagram, WhatsApp)."
        }
        if (clean.contains("founder") || qLower.contains("founder")) {
            // Same scheme as the CEO group: the role word is accepted from either view, and the
            // company name must be in the cleaned topic.
            if (clean.contains("apple")) return "**Founders of Apple**:\nSteve Jobs, Steve Wozniak, and Ronald Wayne founded Apple Computer on April 1, 1976."
            if (clean.contains("microsoft")) return "**Founders of Microsoft**:\nBill Gates and Paul Allen founded Microsoft in 1975."
            if (clean.contains("google")) return "**Founders of Google**:\nLarry Page and Sergey Brin founded Google in 1998 while PhD students at Stanford University."
        }

        // && binds tighter than ||, so this reads as "prime minister" or "pm of india" or ("india"
        // and "pm") or "modi". "pm" and "india" are substring tests and can sit inside longer
        // words.
        if (qLower.contains("prime minister") || qLower.contains("pm of india") || qLower.contains("india") && qLower.contains("pm") || qLower.contains("modi")) {
            return "**Prime Minister of India**:\nShri Narendra Modi is the current Prime Minister of India (in office since May 2014). He is the head of the Union Council of Ministers."
        }
        // Same grouping: the full phrase, or "india" together with "president", or the name.
        if (qLower.contains("president of india") || qLower.contains("india") && qLower.contains("president") || qLower.contains("droupadi murmu")) {
            return "**President of India**:\nSmt. Droupadi Murmu is the 15th and current President of India (in office since July 2022) and the Supreme Commander of the Indian Armed Forces."
        }
        // Same && over || grouping, so each "cm" clause pairs with the word just before it. The
        // reply wording is chosen by isThanglish on the raw lowercase text.
        if (qLower.contains("chief minister") || qLower.contains("cm of tamil nadu") || qLower.contains("tamil nadu") && qLower.contains("cm") || qLower.contains("tn") && qLower.contains("cm") || qLower.contains("stalin") || qLower.contains("vijay") && qLower.contains("cm")) {
            val isTh = isThanglish(qLower)
            return if (isTh) {
                "**Tamil Nadu முதலமைச்சர் (Chief Minister) நிலவரம்**:\n" +
                "• **தற்போதைய முதலமைச்சர்**: திரு **C. Joseph Vijay** (தமிழக வெற்றிக் கழகம் - TVK) அவர்கள் **10 மே 2026** முதல் தமிழ்நாட்டின் 22-வது முதலமைச்சராக பதவி வகித்து வருகிறார். 2026 தமிழ்நாடு சட்டமன்றத் தேர்தலில் TVK வெற்றி பெற்று இவர் முதலமைச்சராக பொறுப்பேற்றார்.\n" +
                "• **முந்தைய முதலமைச்சர்**: திரு **மு.க. ஸ்டாலின்** (M. K. Stalin) அவர்கள் 7 மே 2021 முதல் 2026 மே வரை 5 ஆண்டுகள் முதலமைச்சராக பதவி வகித்தார்."
            } else {
                "**Chief Minister of Tamil Nadu**:\n" +
                "• **Current Chief Minister**: Thiru **C. Joseph Vijay** (Tamilaga Vettri Kazhagam - TVK) is the Chief Minister of Tamil Nadu (sworn into office on **10 May 2026** following the 2026 Tamil Nadu Legislative Assembly election).\n" +
                "• **Previous Chief Minister**: Thiru **M. K. Stalin** (DMK) served as Chief Minister from 7 May 2021 until May 2026."
            }
        }

        // 6. Chemistry/Physics constants & Formulas
        if (clean == "ai" || qLower == "what is ai" || qLower == "ai na enna" || qLower.startsWith("ai ") || qLower.contains("artificial intelligence")) {
            return "**Artificial Intelligence (AI)**:\nArtificial Intelligence (AI) is the capability of computational systems to perform tasks typically associated with human intelligence, such as learning, reasoning, problem-solving, perception, and decision-making."
        }
        if (clean.contains("quantum computing") || qLower.contains("quantum computing")) {
            return "**Quantum Computing**:\nA quantum computer is a computer that represents and processes information using quantum states. Quantum computations exploit quantum mechanics phenomena such as superposition and entanglement to solve problems exponentially faster than classical computers."
        }
        if (clean.contains("photosynthesis") || qLower.contains("photosynthesis")) {
            return "**Photosynthesis**:\nPhotosynthesis is the fundamental biological process by which autotrophic organisms like plants and algae convert light energy (sunlight) and carbon dioxide into chemical energy (glucose) and release oxygen."
        }
        // The country tests run on the cleaned topic. "what is the capital of france" reaches them
        // as "capital of france" thanks to the keyword put back by cleanQueryText. An unlisted
        // country falls through to the later checks.
        if (clean.contains("capital") || qLower.contains("capital")) {
            if (clean.contains("india")) return "**Capital of India**:\nNew Delhi is the official capital of India and the seat of all three branches of the Government of India."
            if (clean.contains("tamil nadu") || clean.contains("tamilnadu")) return "**Capital of Tamil Nadu**:\nChennai (formerly Madras) is the capital city of Tamil Nadu, located on the Coromandel Coast."
            if (clean.contains("usa") || clean.contains("united states")) return "**Capital of the United States**:\nWashington, D.C. is the federal capital of the United States."
            if (clean.contains("uk") || clean.contains("united kingdom") || clean.contains("england")) return "**Capital of the United Kingdom**:\nLondon is the capital and largest city of the United Kingdom and England."
            if (clean.contains("france")) return "**Capital of France**:\nParis is the capital and largest city of France."
            if (clean.contains("japan")) return "**Capital of Japan**:\nTokyo is the capital and largest metropolis of Japan."
            if (clean.contains("china")) return "**Capital of China**:\nBeijing is the capital of the People's Republic of China."
            if (clean.contains("russia")) return "**Capital of Russia**:\nMoscow is the capital and largest city of Russia."
            if (clean.contains("germany")) return "**Capital of Germany**:\nBerlin is the capital and largest city of Germany."
            if (clean.contains("australia")) return "**Capital of Australia**:\nCanberra is the federal capital of the Commonwealth of Australia."
            if (clean.contains("canada")) return "**Capital of Canada**:\nOttawa is the federal capital city of Canada."
            if (clean.contains("italy")) return "**Capital of Italy**:\nRome is the capital and historic metropolis of Italy."
            if (clean.contains("spain")) return "**Capital of Spain**:\nMadrid is the capital and largest municipality of Spain."
        }
        // Both the substance and either "formula" or "chemical" must appear in the cleaned topic.
        if (clean.contains("water") && (clean.contains("formula") || clean.contains("chemical"))) {
            return "**Chemical Formula of Water**:\nThe formula of water is H₂O (two hydrogen atoms bonded to one oxygen atom)."
        }
        if (clean.contains("salt") && (clean.contains("formula") || clean.contains("chemical"))) {
            return "**Chemical Formula of Table Salt**:\nThe formula of table salt is NaCl (Sodium Chloride)."
        }
        // The only science reply with a romanized-Tamil wording, chosen by isThanglish on the raw
        // text.
        if (clean.contains("speed of light") || qLower.contains("speed of light")) {
            if (isThanglish(qLower)) {
                return "**Speed of Light (Oliyin Vegam)**:\nLight vacuum-la second-ku approx. 3,00,000 kilometers (exactly 299,792,458 m/s) travel pannum. Idhudhaan universe-in highest speed limit."
            }
            return "**Speed of Light**:\nThe speed of light in vacuum is exactly 299,792,458 meters per second (approx. 300,000 km/s or 186,282 miles/s)."
        }
        if (clean.contains("speed of sound") || qLower.contains("speed of sound")) {
            return "**Speed of Sound**:\nThe speed of sound in dry air at 20°C (68°F) is approximately 343 meters per second (1,235 km/h / 767 mph)."
        }

        // Computed once here and shared by the hardware group and the final block. Earlier groups
        // that need it call isThanglish themselves.
        val isTh = isThanglish(qLower)
        // 7. Hardware Components (Graphics Cards, GPU, CPU, RAM, Motherboard, OS)
        if (qLower.contains("graphics card") || qLower.contains("graphics") && qLower.contains("card")) {
            // Matches "graphics card" as a phrase, or both words anywhere in the raw text.
            return if (isTh) {
                "**Graphics Card (GPU)** pathi sollanum-na:\n" +
                "Graphics card enbadhu computer-la monitor-ku visual display, videos, 3D graphics, and gaming output process panni kaatta use aagura oru dedicated hardware component.\n\n" +
                "• **Mukkiya Velai**: Idhula irukkira GPU visually heavy games and 3D graphics calculation-ai CPU-kku load illaamal direct-ah speed-ah process pannum.\n" +
                "• **VRAM**: Idhula dedicated-ah Video RAM (4GB, 8GB, 16GB) irukkum, textures and high-resolution visuals load panna use aagum.\n" +
                "• **Brands**: Nvidia (GeForce RTX), AMD (Radeon), Intel (Arc) major manufacturers."
            } else {
                "**Graphics Card (GPU - Graphics Processing Unit)**:\n" +
                "A graphics card is a dedicated computer hardware expansion component responsible for rendering visual output, 3D graphics, games, and video processing to a monitor. It has its own specialized processor and high-speed VRAM (Video RAM) that offloads demanding graphical and mathematical calculations from the CPU."
            }
        }
        // The leading space in " gpu" and the trailing space in "gpu " limit matches to the start
        // of a word. For example "what is a gpu" matches through " gpu", while a bare "gpu" is
        // caught by the exact test on the cleaned topic. The cpu and ram checks below use the same
        // scheme.
        if (clean == "gpu" || qLower.startsWith("gpu ") || qLower.contains(" gpu")) {
            return if (isTh) {
                "**GPU (Graphics Processing Unit)**:\n" +
                "GPU enbadhu visual display, 3D animations, gaming graphics, and modern AI acceleration-kku parallel-ah process panna uruvaakkappatta specialized electronic processor."
            } else {
                "**Graphics Processing Unit (GPU)**:\n" +
                "A GPU is a specialized electronic circuit designed to rapidly manipulate and alter memory to accelerate the creation of images, animations, and video for display output."
            }
        }
        if (clean == "cpu" || qLower.startsWith("cpu ") || qLower.contains(" cpu")) {
            return if (isTh) {
                "**CPU (Central Processing Unit)**:\n" +
                "CPU dhaan computer oda main 'brain'. Namma computer-la run panra software programs oda instructions-ai execute panni, arithmetic, logic, and system control velai-galai idhu dhaan paarkkum."
            } else {
                "**Central Processing Unit (CPU)**:\n" +
                "The CPU is the primary 'brain' of a computer that executes program instructions and performs basic arithmetic, logic, controlling, and input/output (I/O) operations."
            }
        }
        if (clean == "ram" || qLower.startsWith("ram ") || qLower.contains(" ram")) {
            return if (isTh) {
                "**RAM (Random-Access Memory)**:\n" +
                "RAM enbadhu computer oda high-speed temporary working memory. Namma open panra apps and games fast-ah run aaga idhula dhaan data-va temporarily store pannum. Computer off panna idhu erase aagidum."
            } else {
                "**Random-Access Memory (RAM)**:\n" +
                "RAM is a computer's high-speed, volatile working memory used to store active applications and working data that the processor needs immediate, direct access to."
            }
        }
        // Matches the word anywhere in the raw text, with no word-start restriction.
        if (qLower.contains("motherboard")) {
            return if (isTh) {
                "**Motherboard**:\n" +
                "Motherboard dhaan computer oda main circuit board (PCB). Idhu CPU, RAM, Graphics card, SSD/Hard disk ellathaiyum onna connect panni communicate panna vekkum foundation."
            } else {
                "**Motherboard**:\n" +
                "The motherboard is the main printed circuit board (PCB) inside a computer that connects and facilitates communication between the CPU, memory, storage drives, graphics card, and other peripherals."
            }
        }
        // "os" counts only as the whole cleaned topic, since those two letters occur inside many
        // words.
        if (qLower.contains("operating system") || clean == "os") {
            return if (isTh) {
                "**Operating System (OS)**:\n" +
                "Operating System (Linux, Windows, macOS, Android) enbadhu computer hardware and software resources-ai manage panni, application programs run aaga base platform tharum system software."
            } else {
                "**Operating System (OS)**:\n" +
                "An Operating System (such as Linux, Windows, macOS, Android) is system software that manages computer hardware and software resources, providing a foundation for software applications to run."
            }
        }

        // Runs only when isTh is true and nothing above has returned. Its conditions use the same
        // && over || grouping as the earlier checks.
        if (isTh) {
            // 1. Chief Minister of Tamil Nadu
            if (qLower.contains("stalin") || qLower.contains("tamil nadu") && qLower.contains("cm") || qLower.contains("tn") && qLower.contains("cm") || qLower.contains("vijay") && qLower.contains("cm")) {
                return "**Tamil Nadu முதலமைச்சர் (Chief Minister) நிலவரம்**:\n" +
                       "• **தற்போதைய முதலமைச்சர்**: திரு **C. Joseph Vijay** (தமிழக வெற்றிக் கழகம் - TVK) அவர்கள் **10 மே 2026** முதல் தமிழ்நாட்டின் 22-வது முதலமைச்சராக பதவி வகித்து வருகிறார்.\n" +
                       "• **முந்தைய முதலமைச்சர்**: திரு **மு.க. ஸ்டாலின்** (M. K. Stalin) அவர்கள் 7 மே 2021 முதல் 2026 மே வரை முதலமைச்சராக பதவி வகித்தார்."
            }
            // 2. Prime Minister of India
            if (qLower.contains("modi") || qLower.contains("india") && qLower.contains("pm")) {
                return "**Prime Minister of India**:\n" +
                       "Shri **Narendra Modi** avargal dhaan India-vin tharpodhaiya பிரதம மந்திரி / Prime Minister (May 2014 mudhal)."
            }
            // 3. President of India
            if (qLower.contains("droupadi murmu") || qLower.contains("india") && qLower.contains("president")) {
                return "**President of India**:\n" +
                       "Smt. **Droupadi Murmu** avargal dhaan India-vin 15th and tharpodhaiya குடியரசுத் தலைவர் / President (July 2022 mudhal)."
            }
            // 4. Tamil Nadu Capital
            if (qLower.contains("tamil nadu") && qLower.contains("capital") || qLower.contains("tn") && qLower.contains("capital")) {
                return "**Tamil Nadu-vin Thalainagaram**:\n" +
                       "**Chennai** (Madras) dhaan Tamil Nadu-vin official capital city."
            }
            // 5. India Capital
            if (qLower.contains("india") && qLower.contains("capital")) {
                return "**India-vin Thalainagaram**:\n" +
                       "**New Delhi** dhaan India-vin official federal capital city."
            }
            // 6. World's Tallest Building
            if (qLower.contains("burj khalifa") || qLower.contains("tallest") && qLower.contains("building")) {
                return "**Ulagathin Miga Uyaramaana Kattadam**:\n" +
                       "Dubai (UAE)-la irukkira **Burj Khalifa** dhaan ulagathulaye miga uyaramaana kattadam (828 meters / 2,717 feet height)."
            }
        }

        // Null means no canned reply; searchWikipedia then goes to the network.
        return null
    }

    /**
     * Heuristic that flags romanized Tamil written in Latin letters. Text with any Tamil-script
     * character returns false at once. Otherwise the check looks for a whole-word hit in the
     * keyword set, then for a few phrases.
     */
    fun isThanglish(query: String): Boolean {
        if (containsTamil(query)) return false
        val thanglishKeywords = setOf(
            "patti", "pathi", "paththi", "patri", "konjam", "sollu", "sollunga", "vilakku",
            "enna", "edhu", "ethu", "yaaru", "yaar", "eppadi", "epdi", "eppo", "enga", "engae",
            "iruka", "irukinga", "irukku", "panra", "panringa", "pannu", "pannunga", "nalla",
            "romba", "nanba", "bro", "un", "unakku", "enakku", "namma", "kodu", "oda",
            "koodhadhu", "mudiyuma", "theriyuma", "adhu", "idhu",
            "kandupidicha", "kandupidichadhu"
        )
        // Splits the lowercased text on every run of characters outside a-z, so digits,
        // punctuation and non-Latin letters all separate words, and membership is by whole word.
        // Example: "cpu na enna?" gives ["cpu", "na", "enna"], and "enna" is in the set, so the
        // result is true. "unable" does not count as "un".
        val words = query.lowercase().split(Regex("[^a-z]+")).filter { it.isNotBlank() }
        if (words.any { it in thanglishKeywords }) {
            return true
        }
        val lower = query.lowercase()
        // Substring fallback on the lowercased text for multiword phrases. " oda " needs a space
        // on both sides.
        return lower.contains("na enna") || lower.contains("endral enna") || lower.contains("nu sollu") || lower.contains(" oda ")
    }

    /**
     * Fetches one page summary from the REST summary endpoint of the given domain. It formats the
     * result as a bold title, an optional description in parentheses and at most three sentences.
     * The call blocks on network I/O, so callers run it off the main thread, as searchWikipedia
     * does on Dispatchers.IO. A non-200 status, a short or "may refer to:" extract, and any
     * exception all give null, so a caller can simply try the next source.
     */
    internal fun fetchRestSummary(domain: String, title: String): String? {
        try {
            // Title whitespace replace and url encode
            val formattedTitle = title.replace(" ", "_")
            val encodedTitle = URLEncoder.encode(formattedTitle, "UTF-8")
            val url = webUrl("https://$domain/api/rest_v1/page/summary/$encodedTitle")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // Three-second connect and read limits. A timeout throws, lands in the catch and
            // yields null, so each domain attempt is bounded.
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.setRequestProperty("User-Agent", USER_AGENT)

            // Only a 200 response is read; any other status skips straight to the final null.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                // The body is read fully and the reader closed by use before parsing. A malformed
                // body throws during parsing and is caught below.
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                // The title from the response goes into the header, and the requested title is
                // used only when that field is absent. A missing description or extract becomes an
                // empty string.
                val resTitle = json.optString("title", title)
                val description = json.optString("description").trim()
                val extract = json.optString("extract").trim()
                
                // Rejects extracts of 25 characters or fewer, and extracts containing "may refer
                // to:" in any case.
                if (extract.length > 25 && !extract.contains("may refer to:", ignoreCase = true)) {
                    // Get first 3 sentences
                    val sentences = extract.split(". ")
                    var cleanExtract = sentences.take(3).joinToString(". ")
                    if (!cleanExtract.endsWith(".") && !cleanExtract.endsWith("!") && !cleanExtract.endsWith("?")) {
                        cleanExtract += "."
                    }
                    
                    // The header is "**title** (description):", or "**title**:" when the
                    // description is blank, and the extract follows on the next line.
                    val header = if (description.isNotBlank()) "**$resTitle** ($description):" else "**$resTitle**:"
                    return "$header\n$cleanExtract"
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            // Silent fall through
        }
        return null
    }

    /**
     * Returns true if any listed fragment appears anywhere in the lowercased query, so "job" also
     * matches inside longer words. This is only a substring scan with no check of the topic
     * itself.
     */
    fun isCareerOrStudyQuery(query: String): Boolean {
        val q = query.lowercase()
        return q.contains("padicha") ||
               q.contains("mudicha") ||
               q.contains("agalam") ||
               q.contains("aagalam") ||
               q.contains("aagalaam") ||
               q.contains("job") ||
               q.contains("career") ||
               q.contains("scope") ||
               q.contains("vela") ||
               q.contains("velai") ||
               q.contains("panna mudiyum") ||
               q.contains("what can i become")
    }

    /**
     * Maps short course or role names, compared after lowercasing and trimming, to page titles.
     * The match is exact, so "b tech" or "btech course" give null. Both "btech" and "b.tech" are
     * accepted, covering input with or without the dot.
     */
    fun mapCommonTopic(topic: String): String? {
        val low = topic.lowercase().trim()
        return when (low) {
            "be", "b.tech", "btech" -> "Bachelor of Technology"
            "bca" -> "Bachelor of Computer Applications"
            "mca" -> "Master of Computer Applications"
            "mba" -> "Master of Business Administration"
            "mbbs" -> "Bachelor of Medicine, Bachelor of Surgery"
            "doctor" -> "Physician"
            "ca" -> "Chartered Accountant"
            "ai" -> "Artificial intelligence"
            "ml" -> "Machine learning"
            "python" -> "Python (programming language)"
            "ias", "collector" -> "Indian Administrative Service"
            "ips" -> "Indian Police Service"
            else -> null
        }
    }

    /**
     * Builds the career reply. In English it appends one fixed scope paragraph to baseSummary. In
     * romanized Tamil, topics recognised by keyword get a fixed reply that ignores baseSummary,
     * and anything else gets baseSummary plus a generic scope line.
     */
    fun formatCareerAnswer(topic: String, baseSummary: String, isTh: Boolean): String {
        if (!isTh) {
            return "$baseSummary\n\n• **Career Scope & Opportunities**: Completing this qualification/field enables you to work as a licensed professional, pursue specialized industry roles, and qualify for higher advanced studies."
        }

        // Dynamic Thanglish Career Scope formatters
        val lowTopic = topic.lowercase()
        // Tests run on the lowercased topic in the order medicine, technology, python, and a title
        // from mapCommonTopic works too. For example "Bachelor of Technology" contains
        // "technology", and "Python (programming language)" contains "python".
        if (lowTopic.contains("mbbs") || lowTopic.contains("medicine") || lowTopic.contains("surgery") || lowTopic.contains("doctor")) {
            return "**MBBS (Bachelor of Medicine and Bachelor of Surgery)**:\n" +
                   "MBBS enbadhu healthcare & medical field-la prestigious-aana professional undergraduate degree.\n\n" +
                   "• **Neenga Enna Aagalam**: MBBS mudithal neenga oru authorized **Doctor (Physician / Surgeon)** aagalam!\n" +
                   "• **Career Opportunities**: Government alladhu private hospitals-la Medical Officer / Duty Doctor-ah work pannalaam, alladhu sondhamaa clinic start pannalaam.\n" +
                   "• **Higher Studies**: MD (Medicine, Pediatrics) alladhu MS (Surgery, Orthopedics) pondra post-graduation specialization seiyalaam."
        }
        if (lowTopic.contains("btech") || lowTopic.contains("technology") || lowTopic.contains("engineering")) {
            return "**B.Tech (Bachelor of Technology)**:\n" +
                   "B.Tech mudithal neenga **Software Engineer, Core Engineer, Data Analyst, alladhu System Architect** aagalam! " +
                   "Tech companies, IT firms, and higher studies (M.Tech/MBA)-kku high demand irukku."
        }
        if (lowTopic.contains("python")) {
            return "**Python Programming**:\n" +
                   "Python nalla kathukitta neenga **Software Developer, Python Backend Engineer, Data Scientist, alladhu AI/Machine Learning Engineer** aagalam!"
        }

        // Default fallback Thanglish scope
        return "$baseSummary\n\n• **Career Opportunities (Neenga Enna Aagalam)**: Indha course/field mudithal ungalukku related industry-la professional jobs & higher specialization opportunities kidaikkum."
    }

    /**
     * Main lookup entry point, running its whole body on Dispatchers.IO because fetchRestSummary
     * blocks. It normalizes the query, maps concepts, asks for a canned reply, then fetches a
     * summary from Wikipedia, trying the REST summary first and then the search and OpenSearch
     * APIs as fallbacks. The first non-null result is returned, and null means every source
     * missed.
     */
    suspend fun searchWikipedia(query: String): String? = withContext(Dispatchers.IO) {
        val isTamil = containsTamil(query)
        // The domain is fixed here for all four stages, so a query for which containsTamil is true
        // never falls back to the English wiki.
        val domain = if (isTamil) "ta.wikipedia.org" else "en.wikipedia.org"
        
        // Question and exclamation marks are dropped before cleaning; the career and Thanglish
        // checks below run on this trimmed text, not on the cleaned one.
        val trimmedQuery = query.trim().replace("?", "").replace("!", "").trim()
        val cleanQ = cleanQueryText(trimmedQuery)
        // A query that cleans down to nothing returns null before any network request is made.
        if (cleanQ.isBlank()) return@withContext null
        var searchQuery = cleanQ
        // The concept mapping below tests this lowercased topic, and on the first hit replaces the
        // whole search string with a fixed page title. "fmm" and the spelling "machanics" also map
        // to fluid mechanics. Every test is a substring test except the exact "ai".
        val q = searchQuery.lowercase()
        
        // Contextual Concept Mapping
        if (q.contains("fluid mechanics") || q.contains("fluid machanics") || q.contains("fmm")) {
            searchQuery = "Fluid mechanics"
        } else if (q.contains("artificial intelligence") || q == "ai" || q.contains(" ai")) {
            searchQuery = "Artificial intelligence"
        } else if (q.contains("machine learning") || q.contains("ml")) {
            searchQuery = "Machine learning"
        } else if (q.contains("python")) {
            searchQuery = "Python (programming language)"
        }

        // Try offline-first for common high-use topics
        val offline = getOfflineAnswer(searchQuery)
        if (offline != null) {
            return@withContext offline
        }

        val isCareerQuery = isCareerOrStudyQuery(trimmedQuery)
        val isThanglishMode = isThanglish(trimmedQuery)

        // 1. Direct REST summary fetch
        val summaryRaw = fetchRestSummary(domain, searchQuery)
        if (summaryRaw != null) {
            return@withContext if (isCareerQuery) formatCareerAnswer(searchQuery, summaryRaw, isThanglishMode) else summaryRaw
        }

        // 2. Try mapped topic if clean query match failed
        val mappedTopic = mapCommonTopic(searchQuery)
        // The mapped topic is fetched only when it differs from the cleaned query, so the same
        // title is never requested twice.
        if (mappedTopic != null && mappedTopic != searchQuery) {
            val mappedSummaryRaw = fetchRestSummary(domain, mappedTopic)
            if (mappedSummaryRaw != null) {
                return@withContext if (isCareerQuery) formatCareerAnswer(mappedTopic, mappedSummaryRaw, isThanglishMode) else mappedSummaryRaw
            }
        }

        // 3. DYNAMIC SEARCH FALLBACK (action=query list=search)
        try {
            val encodedSearchQuery = URLEncoder.encode(searchQuery, "UTF-8")
            // srlimit=5 asks for five hits, though the loop below examines at most four of them.
            val searchUrlStr = "https://$domain/w/api.php?action=query&list=search&srsearch=$encodedSearchQuery&srlimit=5&format=json&utf8="
            val searchUrlObj = webUrl(searchUrlStr)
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
            searchConn.disconnect()
        } catch (e: Exception) {
            // ignore
        }

        // 4. Final fallback: OpenSearch
        try {
            val encodedQuery = URLEncoder.encode(searchQuery, "UTF-8")
            val openSearchUrlStr = "https://$domain/w/api.php?action=opensearch&search=$encodedQuery&limit=1&format=json"
            val openSearchUrlObj = webUrl(openSearchUrlStr)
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
            openSearchConn.disconnect()
        } catch (e: Exception) {
            // ignore
        }

        // Reached only when no stage produced a summary or each failed with an exception.
        null
    }

    /**
     * Asks DuckDuckGo's instant answer API for the cleaned query and returns "**Heading**:" with
     * the abstract on the next line; a blank query, a blank abstract, a status other than 200 or
     * any exception gives null.
     */
    suspend fun searchDuckDuckGo(query: String): String? = withContext(Dispatchers.IO) {
        val cleanQuery = cleanQueryText(query)
        if (cleanQuery.isBlank()) return@withContext null
        try {
            val encodedQuery = URLEncoder.encode(cleanQuery, "UTF-8")
            val conn = webUrl("https://api.duckduckgo.com/?q=$encodedQuery&format=json&no_html=1&skip_disambig=1").openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.setRequestProperty("User-Agent", USER_AGENT)
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val abstractText = json.optString("AbstractText")
                if (abstractText.isNotBlank()) return@withContext "**${json.optString("Heading")}**:\n$abstractText"
            }
            conn.disconnect()
        } catch (e: Exception) {
            // Silent fall through
        }
        null
    }

    /**
     * DuckDuckGo's instant answer first, then the Wikipedia lookup.
     */
    suspend fun searchLiveWeb(query: String): String? = withContext(Dispatchers.IO) {
        searchDuckDuckGo(query) ?: searchWikipedia(query)
    }

    /**
     * Wraps the query in a chat-style template with <user> and <assistant> markers, ending with a
     * newline after the assistant marker. A "Context:" line is added only when the snippet is
     * non-null and not blank. Snippet and query are inserted as given, each on its own line.
     */
    fun buildContextPrompt(contextSnippet: String?, userQuery: String): String {
        return if (contextSnippet != null && contextSnippet.isNotBlank()) {
            """<user>
Context: $contextSnippet
$userQuery
<assistant>
"""
        } else {
            """<user>
$userQuery
<assistant>
"""
        }
    }
}
