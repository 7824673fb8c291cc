/*
 * Turns a free-text question into a canned Markdown answer of explanation text and fenced code
 * samples, or into null when the question does not look programming related. The single method
 * normalises the query once and then runs an ordered chain of substring tests, returning at the
 * first match, so earlier branches shadow later ones. A general "why programming" answer is
 * checked first. Then come algorithm problems (factorial, Fibonacci, two sum), answered in a
 * language picked from flags computed up front, then per-language introductions, then beginner
 * programs and games, and finally two generic Python defaults. There is no shared state, so every
 * call depends only on its argument.
 */
package com.mivifen.digital

/**
 * Stateless singleton: nothing needs to be set up before calling the method, and every reply is a
 * string literal built into the code.
 */
object CodeAssistant {
    /**
     * Returns null only when the coding gate below fails. Once past the gate, every path ends in a
     * non-null answer, because the final statement is an unconditional catch-all.
     */
    fun getCodeSnippet(query: String): String? {
        // Every later test relies on this normalisation: lowercasing makes keyword matches
        // case-insensitive, and '?' and '!' are removed before trimming, so "What is Kotlin?"
        // becomes "what is kotlin". Other punctuation, such as commas and full stops, is kept, so
        // tests that need surrounding spaces can miss a keyword followed by a comma.
        val lower = query.lowercase().replace("?", "").replace("!", "").trim()
        
        // Detect if programming related
        val isCodingQuery = lower.contains("program") || lower.contains("code") || lower.contains("coding") || 
                            lower.contains("script") || lower.contains("function") || 
                            lower.contains("html") || lower.contains("css") || lower.contains("javascript") || lower.contains("js") ||
                            lower.contains("java") || lower.contains("kotlin") || 
                            lower.contains("python") || lower.contains("c++") || lower.contains("sql")
                            
        // All keyword tests here are plain substring checks, so "java" is also satisfied by
        // "javascript" and "program" by "programming". Words tested later, such as "cpp",
        // "factorial", "prime" or "database", only take effect when one of these gate words is
        // also present. For example, "factorial in cpp" contains none of them and returns null,
        // while "factorial code in cpp" passes through "code".
        if (!isCodingQuery) return null
        
        // THEORETICAL EXPLANATIONS (Theva ennu kaetalum or why)
        if ((lower.contains("programming language") || lower.contains("programming") || lower.contains("coding")) && 
            (lower.contains("why") || lower.contains("important") || lower.contains("importance") || lower.contains("need") || lower.contains("benefit") || lower.contains("advantage") || lower.contains("purpose") || lower.contains("theva") || lower.contains("mukkiyam"))) {
            // Reached only when a programming word and a purpose word both appear, as in "why is
            // coding important". Because this block sits before the algorithm and language
            // branches, "python programming benefits" gets this general answer rather than the
            // Python sample. "program" alone does not satisfy the first group, so "why write a
            // factorial program" skips this block and reaches the factorial branch.
            return "### 💡 Why Are Programming Languages Important? (Purpose & Benefits)\n\n" +
                "A **programming language** is the fundamental communication bridge between human logic and electronic computing hardware. Here is why programming languages are essential:\n\n" +
                "1. **Bridging Human Thought and Machine Code**:\n" +
                "   - Computers natively execute only binary instructions (`0`s and `1`s), which is impractical for humans to write directly.\n" +
                "   - Programming languages provide structured, human-readable abstractions that Compilers and Interpreters translate into optimized CPU instructions.\n\n" +
                "2. **Powering All Modern Software & Infrastructure**:\n" +
                "   - Every operating system (Windows, Linux, Android, iOS), web browser, database, and cloud service is engineered using programming languages.\n\n" +
                "3. **Automation & Scalable Efficiency**:\n" +
                "   - Repetitive, computation-heavy tasks that would take humans weeks are automated in milliseconds through programmed algorithms.\n\n" +
                "4. **Enabling Artificial Intelligence & Emerging Tech**:\n" +
                "   - Machine Learning models, Neural Networks, Autonomous Vehicles, and Robotics depend entirely on programming languages (Python, C++, Rust, CUDA).\n\n" +
                "5. **Cultivating Problem-Solving & Algorithmic Thinking**:\n" +
                "   - Learning to program trains structured decomposition of complex challenges into modular, logical, and testable steps."
        }
        
        // Explicit detection of what user wants
        val isJava = lower.contains("java") && !lower.contains("javascript")
        // These flags, together with isJava above, are computed once and read only by the three
        // algorithm branches. The general language branches further down repeat their own
        // substring tests. isJava is false for any query that mentions javascript, so "java vs
        // javascript factorial" is not treated as Java.
        val isCpp = lower.contains("c++") || lower.contains("cpp")
        // The isCpp guard makes the C and C++ flags mutually exclusive: "c code or cpp" matches "c
        // code" but is treated as C++. A standalone " c " needs a space on both sides, so a query
        // ending in a bare c is caught only through "in c".
        val isC = !isCpp && (lower.contains("c program") || lower.contains("in c") || lower.contains("c code") || lower.contains(" c "))
        // Any occurrence of "js" or "node" sets this flag, so "node factorial code" is answered in
        // JavaScript unless an earlier branch of the when below claims it first.
        val isJs = lower.contains("javascript") || lower.contains("js") || lower.contains("node")
        
        // Specific algorithm problems, answered in the requested language
        if (lower.contains("factorial")) {
            // Branch order settles ties: Java, then C++, then C, then JavaScript, with Python as
            // the default. "factorial code" with no language gets Python, and "factorial code in
            // java for node" gets Java.
            return when {
                // The Java sample shows an iterative and a recursive form, and both reject
                // negative n with IllegalArgumentException. The loop starts at 2 because
                // multiplying by 1 changes nothing, so 0 and 1 both return the initial 1, and 5
                // gives 2*3*4*5 = 120. trimIndent drops the blank first and last lines of the raw
                // string; the body starts at column zero, so no indentation inside the code block
                // is removed.
                isJava -> """
### 💡 Problem: Factorial of a Number

The factorial of a non-negative integer n (denoted as n!) is the product of all positive integers less than or equal to n. 0! = 1.

---

### 💻 1. Core Java Solution (Production Grade / Pure Implementation)
```java
public class Factorial {
    // 1. Iterative Approach (O(1) Memory)
    public static long factorialIterative(int n) {
        if (n < 0) throw new IllegalArgumentException("Factorial undefined for negative numbers.");
        long result = 1;
        for (int i = 2; i <= n; i++) {
            result *= i;
        }
        return result;
    }

    // 2. Recursive Approach
    public static long factorialRecursive(int n) {
        if (n < 0) throw new IllegalArgumentException("Factorial undefined for negative numbers.");
        if (n == 0 || n == 1) return 1;
        return n * factorialRecursive(n - 1);
    }
}
```

---

### 🧪 2. Java Test Runner
```java
public class Main {
    public static void main(String[] args) {
        int[] tests = {0, 1, 5, 7, 10};
        for (int num : tests) {
            System.out.printf("%d! = %d%n", num, Factorial.factorialIterative(num));
        }
    }
}
```

---

### ⏱️ Complexity Analysis:
- **Time Complexity**: O(n) linear time.
- **Space Complexity**: O(1) iterative space.
                """.trimIndent()
                // The C++ and C samples signal a negative argument by returning -1 instead of
                // throwing. Both print the same test list (0, 1, 5, 7, 10) as the Java runner.
                isCpp -> """
### 💡 Problem: Factorial of a Number

---

### 💻 1. Core C++ Solution
```cpp
#include <iostream>
#include <vector>

class Factorial {
public:
    static long long calculate(int n) {
        if (n < 0) return -1;
        long long res = 1;
        for (int i = 2; i <= n; ++i) {
            res *= i;
        }
        return res;
    }
};

int main() {
    std::vector<int> tests = {0, 1, 5, 7, 10};
    for (int n : tests) {
        std::cout << n << "! = " << Factorial::calculate(n) << std::endl;
    }
    return 0;
}
```
                """.trimIndent()
                // The C loop bound of 5 is the element count of the tests array, and %lld matches
                // the long long return type.
                isC -> """
### 💡 Problem: Factorial of a Number

---

### 💻 1. Core C Solution
```c
#include <stdio.h>

long long factorial(int n) {
    if (n < 0) return -1;
    long long res = 1;
    for (int i = 2; i <= n; i++) {
        res *= i;
    }
    return res;
}

int main() {
    int tests[] = {0, 1, 5, 7, 10};
    for (int i = 0; i < 5; i++) {
        printf("%d! = %lld\n", tests[i], factorial(tests[i]));
    }
    return 0;
}
```
                """.trimIndent()
                // The JavaScript version throws RangeError for negative n, and 10 prints 3628800
                // as in the other languages. The Python default that follows returns a message
                // string instead of raising for negative n.
                isJs -> """
### 💡 Problem: Factorial of a Number

---

### 💻 1. Core JavaScript Solution
```javascript
function factorial(n) {
    if (n < 0) throw new RangeError("Undefined for negative numbers");
    let res = 1;
    for (let i = 2; i <= n; i++) {
        res *= i;
    }
    return res;
}

[0, 1, 5, 7, 10].forEach(n => console.log(n + "! = " + factorial(n)));
```
                """.trimIndent()
                else -> """
### 💡 Problem: Factorial of a Number

The factorial of a non-negative integer n (denoted as n!) is the product of all positive integers less than or equal to n. 0! = 1.

---

### 💻 1. Core Python Solution (Zero Inbuilt Packages / Pure Code)
```python
class Solution:
    def factorial(self, n):
        if n < 0:
            return "Undefined for negative numbers"
        res = 1
        for i in range(2, n + 1):
            res *= i
        return res

if __name__ == "__main__":
    solver = Solution()
    for num in [0, 1, 5, 7, 10]:
        print(num, "! =", solver.factorial(num))
```

---

### ⏱️ Complexity Analysis:
- **Time Complexity**: O(n)
- **Space Complexity**: O(1)
                """.trimIndent()
            }
        }
        
        // Fibonacci has only three variants (Java, C++ and a Python default), so queries flagged
        // as C or JavaScript receive the Python series here.
        if (lower.contains("fibonacci")) {
            return when {
                // Java and C++ return the nth term using two rolling variables, treating n <= 0 as
                // 0 and n = 1 as 1. For n = 5, the pair (a, b) goes (0,1) → (1,1) → (1,2) → (2,3)
                // → (3,5), and b = 5 is returned.
                isJava -> """
### 💡 Problem: Fibonacci Number & Series

---

### 💻 1. Core Java Solution
```java
public class Fibonacci {
    public static long getNth(int n) {
        if (n <= 0) return 0;
        if (n == 1) return 1;
        long a = 0, b = 1;
        for (int i = 2; i <= n; i++) {
            long c = a + b;
            a = b;
            b = c;
        }
        return b;
    }
}
```
                """.trimIndent()
                // The C++ version mirrors the Java loop. The Python default differs: it builds a
                // list of the first n terms rather than returning the nth term, so n = 10 prints
                // [0, 1, 1, 2, 3, 5, 8, 13, 21, 34], and n = 1 yields [0].
                isCpp -> """
### 💡 Problem: Fibonacci Number

---

### 💻 1. Core C++ Solution
```cpp
#include <iostream>

long long getFibonacci(int n) {
    if (n <= 0) return 0;
    if (n == 1) return 1;
    long long a = 0, b = 1;
    for (int i = 2; i <= n; ++i) {
        long long c = a + b;
        a = b;
        b = c;
    }
    return b;
}
```
                """.trimIndent()
                else -> """
### 💡 Problem: Fibonacci Series

---

### 💻 1. Core Python Solution
```python
def fibonacci_series(n):
    if n <= 0: return []
    seq = [0]
    if n > 1: seq.append(1)
    for _ in range(2, n):
        seq.append(seq[-1] + seq[-2])
    return seq

print("First 10 Fibonacci:", fibonacci_series(10))
```
                """.trimIndent()
            }
        }
        
        // Matches the problem either by name or by its usual parameter names, and needs both
        // "nums" and "target" for the second form. The gate above still requires a coding word, as
        // in "two sum code in java".
        if (lower.contains("two sum") || (lower.contains("nums") && lower.contains("target"))) {
            // Only Java gets its own version; every other language falls to Python. Both use a
            // one-pass map from value to index. For nums [2, 7, 11, 15] and target 9, index 0
            // stores 2→0, then index 1 finds complement 2 and returns [0, 1]. The lookup runs
            // before the insertion, so an element is never paired with itself, and with no
            // matching pair the result is empty.
            return if (isJava) {
                """
### 💡 Problem: Two Sum (LeetCode #1)

---

### 💻 1. Core Java Solution
```java
import java.util.HashMap;
import java.util.Map;

public class Solution {
    public static int[] twoSum(int[] nums, int target) {
        Map<Integer, Integer> map = new HashMap<>();
        for (int i = 0; i < nums.length; i++) {
            int complement = target - nums[i];
            if (map.containsKey(complement)) {
                return new int[] { map.get(complement), i };
            }
            map.put(nums[i], i);
        }
        return new int[] {};
    }
}
```
                """.trimIndent()
            } else {
                """
### 💡 Problem: Two Sum (LeetCode #1)

---

### 💻 1. Core Python Solution
```python
class Solution:
    def twoSum(self, nums, target):
        lookup = {}
        for i, num in enumerate(nums):
            diff = target - num
            if diff in lookup:
                return [lookup[diff], i]
            lookup[num] = i
        return []
```
                """.trimIndent()
            }
        }

        // GENERAL CODING QUESTIONS
        if (lower.contains("html")) {
            // From here on, each language or topic has one fixed answer regardless of the flags
            // above, and the first matching test wins, so "html and css" returns only the HTML
            // reply. The algorithm branches have already returned, so "java factorial" never
            // reaches the Java introduction below. The HTML sample's button calls alert on click
            // when opened in a browser.
            return "**HTML (HyperText Markup Language)**:\n" +
                   "HTML enbadhu web pages and websites-oda structure create panna use aagura standard markup language. Idhu browser-la headings, paragraphs, images, buttons display panna uthavudhu.\n\n" +
                   "**Basic HTML Program**:\n" +
                   "```html\n" +
                   "<!DOCTYPE html>\n" +
                   "<html>\n" +
                   "<head>\n" +
                   "    <title>Mivifen Web Page</title>\n" +
                   "</head>\n" +
                   "<body>\n" +
                   "    <h1>Welcome to HTML!</h1>\n" +
                   "    <p>Idhu Mivifen-SLM AI moolam uruvaakkappatta webpage.</p>\n" +
                   "    <button onclick=\"alert('Hello!')\">Click Me</button>\n" +
                   "</body>\n" +
                   "</html>\n" +
                   "```\n" +
                   "Indha code-ah `index.html` file-ah save panni Google Chrome or endha browser-layum open panni run pannalaam."
        }

        // Checked after HTML, so this only answers queries that do not mention html. The sample
        // styles the page body and h1 heading for the dark look that the closing sentence
        // mentions.
        if (lower.contains("css")) {
            return "**CSS (Cascading Style Sheets)**:\n" +
                   "CSS enbadhu HTML web page-kku beautiful design, colors, layout, fonts and styles add panna use aagudhu.\n\n" +
                   "**Sample CSS Code**:\n" +
                   "```css\n" +
                   "body {\n" +
                   "    background-color: #121212;\n" +
                   "    color: #ffffff;\n" +
                   "    font-family: Arial, sans-serif;\n" +
                   "    text-align: center;\n" +
                   "}\n\n" +
                   "h1 {\n" +
                   "    color: #00e5ff;\n" +
                   "}\n" +
                   "```\n" +
                   "Indha CSS style HTML element-kku dark mode and stylish visual appearance tharum."
        }

        // Unlike isJs, this test needs "js" at the start of the query or after a space, so
        // "nodejs" alone does not trigger the JavaScript introduction, while "javascript" always
        // does. The sample function builds the greeting, logs it and also returns it.
        if (lower.contains("javascript") || lower.contains(" js") || lower.startsWith("js")) {
            return "**JavaScript (JS)**:\n" +
                   "JavaScript enbadhu websites and web apps-kku interactivity, dynamic logic, and animations add panna use aagura programming language.\n\n" +
                   "**Sample JavaScript Program**:\n" +
                   "```javascript\n" +
                   "// Dynamic Greeting Function\n" +
                   "function greetUser(name) {\n" +
                   "    let message = \"Vanakkam, \" + name + \"! Welcome to Mivifen-Digital.\";\n" +
                   "    console.log(message);\n" +
                   "    return message;\n" +
                   "}\n\n" +
                   "greetUser(\"Developer\");\n" +
                   "```\n" +
                   "Browser console or Node.js-la indha JavaScript function-ah execute pannalaam."
        }

        // Runs before the C++ test and has no cpp exclusion, so "c code and c++" gets this C
        // reply. In the sample, the doubled backslash makes the Kotlin string contain a literal
        // backslash-n, so the C source prints a newline, and the program prints a sum of 30 for 10
        // and 20.
        if (lower.contains("c program") || lower.contains("c code") || lower.contains(" c ") || lower == "c") {
            return "**C Programming Language**:\n" +
                   "C enbadhu foundational low-level procedural programming language. Operating systems (Linux, Windows kernel) and high-speed software develop panna use aagudhu.\n\n" +
                   "**Sample C Program**:\n" +
                   "```c\n" +
                   "#include <stdio.h>\n\n" +
                   "int main() {\n" +
                   "    int a = 10, b = 20;\n" +
                   "    int sum = a + b;\n" +
                   "    printf(\"Mivifen C Program: Sum of %d and %d is %d\\n\", a, b, sum);\n" +
                   "    return 0;\n" +
                   "}\n" +
                   "```\n" +
                   "Indha C program 2 integers-ah add panni output print pannum. GCC or Clang compiler moolam run pannalaam."
        }

        // "c++" contains none of the C phrases above, so "c++ program" lands here. The sample
        // prints a greeting and then 5 * 15 = 75.
        if (lower.contains("c++") || lower.contains("cpp")) {
            return "**C++ Programming Language**:\n" +
                   "C++ enbadhu high-performance Object-Oriented Programming (OOP) language. Game engines, AI matrix engines, and browsers-kku use aagudhu.\n\n" +
                   "**Sample C++ Program**:\n" +
                   "```cpp\n" +
                   "#include <iostream>\n" +
                   "using namespace std;\n\n" +
                   "int main() {\n" +
                   "    cout << \"Hello from Mivifen C++!\" << endl;\n" +
                   "    int x = 5, y = 15;\n" +
                   "    cout << \"Multiplication: \" << (x * y) << endl;\n" +
                   "    return 0;\n" +
                   "}\n" +
                   "```"
        }

        // Uses the same Java-but-not-JavaScript rule as isJava; any query containing "javascript"
        // has already returned at the JavaScript test. The sample prints Odd for 7 because 7 % 2
        // is 1.
        if (lower.contains("java") && !lower.contains("javascript")) {
            return "**Java Programming Language**:\n" +
                   "Java enbadhu class-based, object-oriented language. \"Write Once, Run Anywhere\" (WORA) feature kondu JVM moolam run aagudhu.\n\n" +
                   "**Sample Java Program**:\n" +
                   "```java\n" +
                   "public class Main {\n" +
                   "    public static void main(String[] args) {\n" +
                   "        System.out.println(\"Hello from Mivifen Java!\");\n" +
                   "        int num = 7;\n" +
                   "        if (num % 2 == 0) {\n" +
                   "            System.out.println(num + \" is Even\");\n" +
                   "        } else {\n" +
                   "            System.out.println(num + \" is Odd\");\n" +
                   "        }\n" +
                   "    }\n" +
                   "}\n" +
                   "```"
        }

        // The sample filters the list 1 to 5 down to its even numbers, so it prints [2, 4].
        if (lower.contains("kotlin")) {
            return "**Kotlin Programming Language**:\n" +
                   "Kotlin enbadhu modern, concise statically-typed language. Android app development-kku Google-oda recommended official language.\n\n" +
                   "**Sample Kotlin Code**:\n" +
                   "```kotlin\n" +
                   "fun main() {\n" +
                   "    val engineName = \"Mivifen-Digital\"\n" +
                   "    println(\"Welcome to \" + engineName + \" Android Engine!\")\n" +
                   "    \n" +
                   "    val numbers = listOf(1, 2, 3, 4, 5)\n" +
                   "    val evens = numbers.filter { it % 2 == 0 }\n" +
                   "    println(\"Even numbers: \" + evens)\n" +
                   "}\n" +
                   "```"
        }

        // Also answers "database", but that word alone does not pass the gate, while "database
        // code" does. The sample creates a users table, then selects every row with the highest id
        // first via ORDER BY id DESC.
        if (lower.contains("sql") || lower.contains("database")) {
            return "**SQL (Structured Query Language)**:\n" +
                   "SQL enbadhu Relational Databases-la data store, query, update, and manage panna use aagura language.\n\n" +
                   "**Sample SQL Query**:\n" +
                   "```sql\n" +
                   "-- Create table and fetch active users\n" +
                   "CREATE TABLE users (\n" +
                   "    id INT PRIMARY KEY,\n" +
                   "    name VARCHAR(100),\n" +
                   "    email VARCHAR(100)\n" +
                   ");\n\n" +
                   "SELECT * FROM users ORDER BY id DESC;\n" +
                   "```"
        }

        // Because "add" is a substring test, it matches words such as "addition" or "adding" as
        // well. The sample reads two floats and an operator character, checks for a zero divisor
        // before dividing, and reports any other operator as invalid.
        if (lower.contains("calculator") || lower.contains("addition") || lower.contains("add")) {
            return "**Python Program (Simple Calculator)**:\n" +
                   "```python\n" +
                   "# Simple Calculator in Python\n" +
                   "num1 = float(input(\"Enter first number: \"))\n" +
                   "op = input(\"Enter operator (+, -, *, /): \")\n" +
                   "num2 = float(input(\"Enter second number: \"))\n\n" +
                   "if op == '+':\n" +
                   "    print(\"Result:\", num1 + num2)\n" +
                   "elif op == '-':\n" +
                   "    print(\"Result:\", num1 - num2)\n" +
                   "elif op == '*':\n" +
                   "    print(\"Result:\", num1 * num2)\n" +
                   "elif op == '/':\n" +
                   "    if num2 != 0:\n" +
                   "        print(\"Result:\", num1 / num2)\n" +
                   "    else:\n" +
                   "        print(\"Error: Division by zero\")\n" +
                   "else:\n" +
                   "    print(\"Invalid operator\")\n" +
                   "```\n" +
                   "Indha code user kitta irundhu 2 numbers vangi calculation panni output tharum."
        }

        // The sample decides by remainder: 8 % 2 == 0 prints Even, while 7 leaves 1 and prints
        // Odd.
        if (lower.contains("even") || lower.contains("odd")) {
            return "**Python Program (Odd or Even Check)**:\n" +
                   "```python\n" +
                   "# Check if a number is Odd or Even\n" +
                   "num = int(input(\"Enter an integer: \"))\n\n" +
                   "if num % 2 == 0:\n" +
                   "    print(f\"{num} is an Even number.\")\n" +
                   "else:\n" +
                   "    print(f\"{num} is an Odd number.\")\n" +
                   "```\n" +
                   "Indha program number 2-la divide aagi remainder 0 vandha Even nu print pannum."
        }

        // The sample uses trial division up to the integer square root with Python's for-else. For
        // 29 the loop tests 2 through 5, none divides, so the else branch prints prime. For 25 it
        // breaks at 5, and numbers of 1 or less are reported as not prime without looping.
        if (lower.contains("prime")) {
            return "**Python Program (Prime Number Check)**:\n" +
                   "```python\n" +
                   "# Check if a number is Prime\n" +
                   "num = int(input(\"Enter a number: \"))\n\n" +
                   "if num > 1:\n" +
                   "    for i in range(2, int(num**0.5) + 1):\n" +
                   "        if num % i == 0:\n" +
                   "            print(f\"{num} is NOT a prime number.\")\n" +
                   "            break\n" +
                   "    else:\n" +
                   "        print(f\"{num} is a Prime number.\")\n" +
                   "else:\n" +
                   "    print(f\"{num} is NOT a prime number.\")\n" +
                   "```\n" +
                   "Indha code given number prime number-ah illaya-nu check pannum."
        }

        // The sample compares the input with its reverse via the [::-1] slice, so "121" and
        // "level" match. The comparison is case-sensitive, so "Level" does not.
        if (lower.contains("palindrome")) {
            return "**Python Program (Palindrome Check)**:\n" +
                   "```python\n" +
                   "# Check if string or number is palindrome\n" +
                   "text = input(\"Enter a word or number: \")\n\n" +
                   "if text == text[::-1]:\n" +
                   "    print(f\"'{text}' is a Palindrome!\")\n" +
                   "else:\n" +
                   "    print(f\"'{text}' is NOT a palindrome.\")\n" +
                   "```\n" +
                   "Indha program forward and backward rendu pakkamum same-ah irukanu check pannum."
        }

        // The generic form needs both "board" and "game", so "board" alone does not select it,
        // while either carrom spelling matches directly.
        if (lower.contains("carrom") || lower.contains("carom") || (lower.contains("board") && lower.contains("game"))) {
            // Releasing the mouse sets the striker's velocity to 0.12 times the vector from cursor
            // to striker, so releasing 100 px below it gives vy = -12 and sends it upward. Each
            // frame multiplies the velocity by 0.985 (friction), so -12 becomes -11.82. Crossing
            // the 45 or 555 cushion lines flips that component and scales it by 0.9. The loop is
            // capped at 60 frames per second.
            return "**Python Carrom Board Game (Pygame & Tkinter)**:\n" +
                   "A complete 2D Carrom board game logic with striker, coins, 4 corner pockets, and friction physics:\n\n" +
                   "```python\n" +
                   "import pygame, math, sys\n\n" +
                   "# Initialize Board & Constants\n" +
                   "pygame.init()\n" +
                   "WIDTH, HEIGHT = 600, 600\n" +
                   "SCREEN = pygame.display.set_mode((WIDTH, HEIGHT))\n" +
                   "POCKETS = [(45, 45), (555, 45), (45, 555), (555, 555)]\n\n" +
                   "class Striker:\n" +
                   "    def __init__(self):\n" +
                   "        self.x, self.y = 300, 480\n" +
                   "        self.vx, self.vy = 0, 0\n" +
                   "        self.radius = 20\n\n" +
                   "    def update(self):\n" +
                   "        self.x += self.vx\n" +
                   "        self.y += self.vy\n" +
                   "        self.vx *= 0.985 # Friction\n" +
                   "        self.vy *= 0.985\n" +
                   "        # Cushion Bounce\n" +
                   "        if self.x < 45 or self.x > 555: self.vx *= -0.9\n" +
                   "        if self.y < 45 or self.y > 555: self.vy *= -0.9\n\n" +
                   "striker = Striker()\n" +
                   "clock = pygame.time.Clock()\n\n" +
                   "while True:\n" +
                   "    for event in pygame.event.get():\n" +
                   "        if event.type == pygame.QUIT: pygame.quit(); sys.exit()\n" +
                   "        elif event.type == pygame.MOUSEBUTTONUP:\n" +
                   "            mx, my = pygame.mouse.get_pos()\n" +
                   "            striker.vx = (striker.x - mx) * 0.12\n" +
                   "            striker.vy = (striker.y - my) * 0.12\n\n" +
                   "    striker.update()\n" +
                   "    SCREEN.fill((90, 50, 20)) # Wooden border\n" +
                   "    pygame.draw.rect(SCREEN, (235, 205, 150), (30, 30, 540, 540)) # Board surface\n" +
                   "    for px, py in POCKETS:\n" +
                   "        pygame.draw.circle(SCREEN, (20, 20, 20), (px, py), 26) # 4 Pockets\n" +
                   "    pygame.draw.circle(SCREEN, (240, 220, 50), (int(striker.x), int(striker.y)), striker.radius) # Striker\n" +
                   "    pygame.display.flip()\n" +
                   "    clock.tick(60)\n" +
                   "```\n\n" +
                   "**Run Instructions**:\n" +
                   "`pip install pygame` and run `python carrom.py`. Click and drag the yellow striker to flick it!"
        }

        // The snake moves on a 20-pixel grid in a 400×400 canvas (20 cells per side), which is why
        // food is placed at randint(0, 19) * 20. Each tick inserts a new head and pops the tail
        // unless food was eaten, so eating adds 10 to the score and one segment to the length.
        // Hitting a wall or itself returns without rescheduling, which stops the game.
        // root.after(120, ...) repeats the tick about every 120 ms.
        if (lower.contains("snake")) {
            return "**Python Snake Game (Tkinter GUI)**:\n" +
                   "```python\n" +
                   "import tkinter as tk, random\n\n" +
                   "class SnakeGame:\n" +
                   "    def __init__(self, root):\n" +
                   "        self.root = root\n" +
                   "        self.canvas = tk.Canvas(root, width=400, height=400, bg=\"#111\")\n" +
                   "        self.canvas.pack()\n" +
                   "        self.snake = [(100, 100), (80, 100), (60, 100)]\n" +
                   "        self.dir = \"Right\"\n" +
                   "        self.food = (200, 200)\n" +
                   "        self.score = 0\n" +
                   "        self.root.bind(\"<Key>\", self.change_dir)\n" +
                   "        self.run()\n\n" +
                   "    def change_dir(self, e):\n" +
                   "        if e.keysym in [\"Up\", \"Down\", \"Left\", \"Right\"]: self.dir = e.keysym\n\n" +
                   "    def run(self):\n" +
                   "        hx, hy = self.snake[0]\n" +
                   "        if self.dir == \"Up\": hy -= 20\n" +
                   "        elif self.dir == \"Down\": hy += 20\n" +
                   "        elif self.dir == \"Left\": hx -= 20\n" +
                   "        elif self.dir == \"Right\": hx += 20\n\n" +
                   "        if hx < 0 or hx >= 400 or hy < 0 or hy >= 400 or (hx, hy) in self.snake:\n" +
                   "            return # Game Over\n" +
                   "        self.snake.insert(0, (hx, hy))\n" +
                   "        if (hx, hy) == self.food:\n" +
                   "            self.score += 10\n" +
                   "            self.food = (random.randint(0, 19)*20, random.randint(0, 19)*20)\n" +
                   "        else: self.snake.pop()\n\n" +
                   "        self.canvas.delete(\"all\")\n" +
                   "        self.canvas.create_oval(self.food[0], self.food[1], self.food[0]+20, self.food[1]+20, fill=\"red\")\n" +
                   "        for x, y in self.snake:\n" +
                   "            self.canvas.create_rectangle(x, y, x+20, y+20, fill=\"green\")\n" +
                   "        self.root.after(120, self.run)\n\n" +
                   "root = tk.Tk()\n" +
                   "SnakeGame(root)\n" +
                   "root.mainloop()\n" +
                   "```"
        }

        // Checked before the class-method branch, so a query containing both "oop" and "static
        // method" gets this answer. In the sample, Python name-mangles the double-underscore speed
        // attribute, keeping it private to Vehicle. The subclass calls super().__init__ to set
        // brand and model, and accelerate(40) then prints a speed of 40 km/h.
        // "oop" must start a word, so "while loop" does not count.
        if (Regex("\\boop").containsMatchIn(lower) || lower.contains("object oriented") || lower.contains("class and object")) {
            return "**Python Object-Oriented Programming (OOP)**:\n" +
                   "OOP focuses on 4 main principles: **Encapsulation**, **Inheritance**, **Polymorphism**, and **Abstraction**.\n\n" +
                   "```python\n" +
                   "# 1. Base Class with Encapsulation\n" +
                   "class Vehicle:\n" +
                   "    def __init__(self, brand: str, model: str):\n" +
                   "        self.brand = brand\n" +
                   "        self.model = model\n" +
                   "        self.__speed = 0  # Encapsulated private attribute\n\n" +
                   "    def accelerate(self, amount: int):\n" +
                   "        self.__speed += amount\n" +
                   "        print(f\"{self.brand} {self.model} speed: {self.__speed} km/h\")\n\n" +
                   "# 2. Inheritance (Car inherits Vehicle)\n" +
                   "class ElectricCar(Vehicle):\n" +
                   "    def __init__(self, brand: str, model: str, battery_kwh: int):\n" +
                   "        super().__init__(brand, model)\n" +
                   "        self.battery_kwh = battery_kwh\n\n" +
                   "tesla = ElectricCar(\"Tesla\", \"Model 3\", 75)\n" +
                   "tesla.accelerate(40)\n" +
                   "```"
        }

        // from_string splits on "-" and strips both parts, so "Name - 95000" becomes a name and
        // 95000.0. set_company assigns the class variable through cls, and since neither instance
        // sets its own company_name, both get_info calls print the new name.
        // is_valid_salary(50000) prints True.
        if (lower.contains("class method") || lower.contains("classmethod") || lower.contains("static method") || lower.contains("staticmethod")) {
            return "**Python Class Method (@classmethod) & Static Method (@staticmethod)**:\n\n" +
                   "- **Instance Method**: Takes `self`, modifies individual object state.\n" +
                   "- **Class Method (`@classmethod`)**: Takes `cls`, bound to the class itself, used for class-wide changes and alternative factory constructors.\n" +
                   "- **Static Method (`@staticmethod`)**: Takes neither `self` nor `cls`, isolated utility function.\n\n" +
                   "```python\n" +
                   "class Employee:\n" +
                   "    company_name = \"Mivifen Digital\"  # Class Variable\n\n" +
                   "    def __init__(self, name: str, salary: float):\n" +
                   "        self.name = name          # Instance Variable\n" +
                   "        self.salary = salary\n\n" +
                   "    # 1. Instance Method\n" +
                   "    def get_info(self):\n" +
                   "        return self.name + \" earns $\" + str(self.salary) + \" at \" + self.company_name\n\n" +
                   "    # 2. Class Method (Modifies class state via cls)\n" +
                   "    @classmethod\n" +
                   "    def set_company(cls, new_name: str):\n" +
                   "        cls.company_name = new_name\n\n" +
                   "    # 3. Class Method as Factory Constructor\n" +
                   "    @classmethod\n" +
                   "    def from_string(cls, emp_str: str):\n" +
                   "        name, salary = emp_str.split(\"-\")\n" +
                   "        return cls(name.strip(), float(salary.strip()))\n\n" +
                   "    # 4. Static Method\n" +
                   "    @staticmethod\n" +
                   "    def is_valid_salary(val: float) -> bool:\n" +
                   "        return val > 0\n\n" +
                   "# Test Execution:\n" +
                   "emp1 = Employee(\"Jane Doe\", 80000.0)\n" +
                   "emp2 = Employee.from_string(\"Sarah Connor - 95000\")\n\n" +
                   "Employee.set_company(\"Mivifen AI Global\")\n" +
                   "print(emp1.get_info())\n" +
                   "print(emp2.get_info())\n" +
                   "print(\"Valid salary test:\", Employee.is_valid_salary(50000))\n" +
                   "```"
        }

        // Default generic coding fallback
        if (lower.contains("python")) {
             // Reached by any Python query that no specific topic matched. The sample computes the
             // years left until 18, so age 15 prints 3, and the closing sentence asks the user to
             // name a specific program.
             return "**Python Program (Basics & Greeting)**:\n" +
                    "```python\n" +
                    "# Basic Python Demonstration Program\n" +
                    "name = input(\"Enter your name: \")\n" +
                    "age = int(input(\"Enter your age: \"))\n\n" +
                    "print(f\"Hello {name}!\")\n" +
                    "if age >= 18:\n" +
                    "    print(\"You are eligible to vote.\")\n" +
                    "else:\n" +
                    "    print(f\"You will be eligible in {18 - age} years.\")\n" +
                    "```\n" +
                    "Indha program user-oda name and age vangi condition check panni result print pannum. Specific program (calculator, prime, fibonacci) venumna mention pannunga!"
        }

        // Catch-all for queries that passed the gate but matched no topic, such as "write a
        // function". It returns a minimal greeting sample followed by a prompt listing the
        // supported topics, which is why the method never returns null once the gate has passed.
        return "**Sample Python Code**:\n" +
               "```python\n" +
               "# Python Demonstration Function\n" +
               "def greet(user):\n" +
               "    return f\"Welcome to Mivifen-Digital AI, {user}!\"\n\n" +
               "print(greet(\"Developer\"))\n" +
               "```\n" +
               "Ungalukku endha language or topic-la program venum? (e.g., HTML, CSS, JavaScript, Python, C, Java, Calculator, Prime)."
    }
}
