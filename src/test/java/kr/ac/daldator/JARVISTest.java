/*
 * Checks the static text helpers of JARVIS. emphasis escapes HTML and wraps each match, ignoring
 * case, in a span of class r-matched-terms. getWebStyledCode numbers and styles code lines, and as
 * a side effect sets static values that getLimitedCode and getPackageInfo return afterwards. Those
 * static values are shared, so each getLimitedCode check depends on the getWebStyledCode call made
 * just before it.
 */
package kr.ac.daldator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JARVISTest {
	private static final String OPEN = "<span class='r-matched-terms'>";

	@Test
	public void emphasisCutsSnippetAndWrapsMatches() {
		// The "<" is escaped to &lt; but the inserted span tags are not. With "limited", index 0
		// holds the snippet with " ..." appended and index 1 holds it without.
		String[] middle = JARVIS.emphasis("x<y: the world is big", "world", "limited");
		assertEquals("x&lt;y: the " + OPEN + "world</span> is big ...", middle[0]);
		assertEquals("x&lt;y: the " + OPEN + "world</span> is big", middle[1]);

		// Both occurrences are wrapped, and the suffix is appended even though the last match ends
		// the text.
		String[] atEnd = JARVIS.emphasis("hello world, world", "world", "limited");
		assertEquals("hello " + OPEN + "world</span>, " + OPEN + "world</span> ...", atEnd[0]);
		assertEquals("hello " + OPEN + "world</span>, " + OPEN + "world</span>", atEnd[1]);

		// When nothing matches, the text comes back unwrapped, in the same two forms.
		String[] none = JARVIS.emphasis("nothing here", "zzz", "limited");
		assertEquals("nothing here ...", none[0]);
		assertEquals("nothing here", none[1]);
	}

	@Test
	public void emphasisIgnoresCaseAndKeepsTextCase() {
		// The two-argument form returns one string. The lowercase query matches "Count", and the
		// original case is kept inside the span.
		assertEquals("int " + OPEN + "Count</span> = 0;", JARVIS.emphasis("int Count = 0;", "count"));
	}

	@Test
	public void webStyledCodeNumbersLinesAndKeepsLimitedCode() {
		String code = "package a.b;\n\nimport x.Count;\n\nclass A {\n\tint count;\n\tvoid f() {\n\t\tcount++;\n\t}\n}";
		String styled = JARVIS.getWebStyledCode(code, "count");

		assertTrue(styled.startsWith("1,package&nbsp;a.b;<br>2,<br>3,import&nbsp;x." + OPEN + "Count</span>;<br>"));
		// A tab is rendered as four &nbsp;.
		String line6 = "6,&nbsp;&nbsp;&nbsp;&nbsp;int&nbsp;" + OPEN + "count</span>;";
		assertTrue(styled.contains("<br>" + line6 + "<br>"));
		// 첫 번째로 매치되는 import 가 아닌 줄(6번째) 앞뒤로 다섯 줄
		assertEquals("4,_NEWLINE_5,class&nbsp;A&nbsp;{_NEWLINE_" + line6
				+ "_NEWLINE_7,&nbsp;&nbsp;&nbsp;&nbsp;void&nbsp;f()&nbsp;{"
				+ "_NEWLINE_8,&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + OPEN + "count</span>++;",
				JARVIS.getLimitedCode());
		// The package value keeps the trailing semicolon: "package a.b;" gives "a.b;".
		assertEquals("a.b;", JARVIS.getPackageInfo());
		String limited = JARVIS.getLimitedCode();
		// Querying "COUNT" must give the same limited code, so the line search ignores case.
		JARVIS.getWebStyledCode(code, "COUNT");
		assertEquals(limited, JARVIS.getLimitedCode());

		JARVIS.getWebStyledCode("a\nb\nc\nd", "b");
		assertEquals("Source code has some problem.", JARVIS.getLimitedCode());
	}

	@Test
	public void plainTextUnescapesAndDropsTags() {
		// Entities are decoded as well as tags removed, so the encoded &lt;b&gt; tags also
		// disappear, leaving "A & B C".
		assertEquals("A & B C", JARVIS.getPlainText("<p>A &amp; B</p> &lt;b&gt;C&lt;/b&gt;"));
	}
}
