/*
 * Tests StringFunc.Replace and REReplace against a FusionContext whose page context wraps a proxy
 * ServletRequest. The proxy answers `getParameterMap` with an empty map and every other call with
 * null. The `udf` helper wraps a body as a UDFMethod that asserts it gets the test's page and
 * records each argument array in `calls`. It is used to check replacement by function, where the
 * match-cancellation token is suspended while the function runs and restored even when the
 * function throws. Other cases cover the scopes, backreferences, empty matches, and errors for bad
 * scopes, bad patterns and runaway backtracking.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import coldfusion.filter.FusionContext;
import coldfusion.regex.oro.MatchCancellation;
import coldfusion.util.RuntimeWrapper;

class StringFuncTest
{
    /**
     * The same page is set on the page context, and `udf` checks that REReplace passes this
     * instance to the function.
     */
    private final CFPage page = new CFPage();
    private final List<Object[]> calls = new ArrayList<>();

    @BeforeEach
    void context()
    {
        FusionContext fc = new FusionContext();
        // The proxy answers `getParameterMap` with an empty map and every other call with null,
        // which is as much as the page context needs here.
        ServletRequest request = (ServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServletRequest.class}, (p, m, a) -> m.getName().equals("getParameterMap") ? Map.of() : null);
        ServletPageContext pc = new ServletPageContext(null, request, null);
        pc.setPage(page);
        fc.pageContext = pc;
        FusionContext.setCurrent(fc);
    }

    @AfterEach
    void clear()
    {
        FusionContext.setCurrent(null);
    }

    /**
     * The wrapper records each argument array before running the body, so the call order and
     * arguments can be checked afterwards.
     */
    private UDFMethod udf(UDFMethod.Body body)
    {
        return new UDFMethod("fn", null, (p, args) -> {
            assertSame(page, p);
            calls.add(args);
            return body.call(p, args);
        });
    }

    @Test
    void replaceWithFunction() throws Exception
    {
        UDFMethod fn = udf((p, args) -> {
            Struct m = (Struct) args[0];
            // the outer match token is paused while the function runs
            MatchCancellation installed = MatchCancellation.install(null);
            MatchCancellation.install(installed);
            assertNull(installed);
            // For "a1" in "xa1-b22-y" this gives "A" plus the POS and len arrays, one entry per
            // group with 0 for the group "(q)" that did not take part, for example POS [2, 2, 3,
            // 0] and len [2, 1, 1, 0].
            return ((List<?>) m.get("match")).get(1).toString().toUpperCase() + m.get("POS") + m.get("len") + "[" + m.get("matches") + "]";
        });
        assertEquals("xA[2, 2, 3, 0][2, 1, 1, 0][a1]-B[5, 5, 6, 0][3, 1, 2, 0][b22]-y",
                StringFunc.REReplace("xa1-b22-y", "([a-z])(\\d+)(q)?", fn, "ALL", true));
        assertEquals(Arrays.asList(1, 4), Arrays.asList(calls.get(0)[1], calls.get(1)[1]));
        assertEquals(Arrays.asList("xa1-b22-y", 2), Arrays.asList(calls.get(1)[2], calls.get(1)[3]));
        // With the last argument false, "[A-Z]" still matches lowercase "a", and "ONE" stops after
        // the first replacement.
        assertEquals("xA[2, 2, 3, 0][2, 1, 1, 0][a1]-b22-y", StringFunc.REReplace("xa1-b22-y", "([A-Z])(\\d+)(q)?", fn, "ONE", false));

        // a function slower than the match budget does not time the match out: its time is not counted
        assertEquals("..", StringFunc.REReplace("ab", "[ab]", udf((p, args) -> {
            Thread.sleep(300);
            return ".";
        }), "ALL", true));

        // An outer token is installed to show that a failing function still puts it back.
        MatchCancellation outer = new MatchCancellation();
        MatchCancellation.install(outer);
        try {
            RuntimeWrapper e = assertThrows(RuntimeWrapper.class, () -> StringFunc.REReplace("abc", "b", udf((p, args) -> {
                throw new IOException("boom");
            }), "ALL", true));
            assertEquals("boom", e.getCause().getMessage());
            // Taking the token out with `install(null)` shows the outer one was restored after the
            // exception.
            assertSame(outer, MatchCancellation.install(null));
        } finally {
            // Clears the token so it cannot leak into other tests on this thread.
            MatchCancellation.install(null);
        }
    }

    @Test
    void reReplaceAndReplace()
    {
        // Case-sensitive and "ONE": only the first lowercase "a" is replaced, and "A" stays.
        assertEquals("x-bAb", StringFunc.REReplace("abAb", "a", "x-", "ONE", true));
        assertEquals("x-bx-b", StringFunc.REReplace("abAb", "a", "x-", "ALL", false));
        // "\2=\1" swaps the two letters, "\9" names a group that does not exist and adds nothing,
        // and "\x" is kept as is. So "ab" becomes "b=a\x".
        assertEquals("b=a\\x;d=c\\x;", StringFunc.REReplace("ab;cd;", "(\\w)(\\w)", "\\2=\\1\\9\\x", "all", true));
        // "x*" matches the empty string before, between and after the letters, giving three
        // dashes.
        assertEquals("-a-b-", StringFunc.REReplace("ab", "x*", "-", "ALL", true));
        // the cache helpers' calls
        assertEquals("a\rb\nc", StringFunc.REReplace("a\n\n\tb\nc", "[\n\r\t]{2,}", "\r", "ALL", true));
        assertEquals("a_query_b_query_*", StringFunc.REReplace("a+b?*", "([+?])", "_query_", "ALL", true));
        assertEquals("xx-aAa", StringFunc.Replace("aaAa", "a", "xx-", "ONE"));
        assertEquals("bbAb", StringFunc.Replace("aaAa", "a", "b", "ALL"));
        // An empty search string leaves the input unchanged.
        assertEquals("abc", StringFunc.Replace("abc", "", "x", "ALL"));

        assertThrows(ApplicationException.class, () -> StringFunc.Replace("a", "a", "b", "SOME"));
        assertThrows(ApplicationException.class, () -> StringFunc.REReplace("a", "(", "b", "ALL", true));
        assertThrows(ApplicationException.class, () -> StringFunc.REReplace("a", "a{5000}{5000}", "b", "ALL", true));
        long start = System.nanoTime();
        // A nested quantifier with a backreference would backtrack for a very long time on 40
        // "a"s. The match is cancelled with an ApplicationException well within three seconds.
        assertThrows(ApplicationException.class, () -> StringFunc.REReplace("a".repeat(40) + "!", "(a*)*b\\1", "", "ONE", true));
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
    }
}
