package com.mivifen.digital

import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CodeAssistantTest {

    @Test
    fun factorialAnswersInTheAskedLanguage() {
        val java = CodeAssistant.getCodeSnippet("factorial code in java")!!
        assertTrue(java.contains("```java") && java.contains("factorialIterative"))
        val python = CodeAssistant.getCodeSnippet("factorial code in python")!!
        assertTrue(python.contains("```python") && python.contains("def factorial(self, n)"))
    }

    @Test
    fun questionWithoutCodingWordGivesNull() {
        assertNull(CodeAssistant.getCodeSnippet("who was the first man on the moon"))
    }

    @Test
    fun oopAnswerNeedsTheWordOop() {
        assertTrue(CodeAssistant.getCodeSnippet("python oops concepts")!!.startsWith("**Python Object-Oriented"))
        assertTrue(CodeAssistant.getCodeSnippet("while loop program in python")!!.startsWith("**Python Program (Basics"))
    }
}
