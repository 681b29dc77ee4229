/*
 * Checks Limits.parse: a null or blank spec gives the shared DEFAULTS instance, while a
 * well-formed spec sets only the budgets it names and keeps the defaults for the rest. A spec with
 * any bad token is refused as a whole with null, and `configuredMaxBytes` then falls back to the
 * defaults.
 */
package coldfusion.runtime.session.external;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import coldfusion.runtime.session.external.SessionDeserializationFilter.Limits;

class LimitsTest {

    @Test
    void parseTakesWellFormedBudgetsAndRefusesTheRestWhole() {
        assertSame(Limits.DEFAULTS, Limits.parse(null));
        assertSame(Limits.DEFAULTS, Limits.parse("  "));
        // Keys match without regard to case, and spaces around tokens are ignored.
        Limits l = Limits.parse(" MaxBytes=1024 ;maxdepth=7");
        assertEquals(1024, l.maxBytes());
        assertEquals(7, l.maxDepth());
        assertEquals(Limits.DEFAULTS.maxRefs(), l.maxRefs());
        assertEquals(Limits.DEFAULTS.maxArray(), l.maxArray());
        // Each of these malformed specs yields null, not a partial result: a repeated key, a zero,
        // an empty token after ";" or a negative number.
        assertNull(Limits.parse("maxbytes=1;maxbytes=1"), "duplicate");
        assertNull(Limits.parse("maxrefs=0"), "zero");
        assertNull(Limits.parse("maxarray=5;"), "trailing token");
        assertNull(Limits.parse("maxbytes=-1"));
        // the build sets that malformed value as the property: the configured limits are the defaults
        assertEquals(Limits.DEFAULTS.maxBytes(), SessionDeserializationFilter.configuredMaxBytes());
    }
}
