/*
 * Checks that DateParser.parse gives one instant for several RFC 822 spellings of it, and null for
 * null, empty, other formats, trailing text and an impossible day.
 */
package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateParserTest {
    @Test
    public void readsRfc822DatesAndNothingElse() {
        // Mon, 06 Jan 2025 08:00:00 GMT
        long time = 1736150400000L;
        String[] dates = {"Mon, 06 Jan 2025 08:00:00 GMT", "Mon, 6 Jan 2025 09:00 +0100", "06 Jan 2025 03:00:00 EST",
            "6 Jan 2025 08:00 UTC", " Mon, 06 Jan 2025 08:00:00 GMT "};
        for (String date : dates) {
            // The input string is the failure message, so a failing case names itself.
            assertEquals(date, time, DateParser.parse(date).getTime());
        }
        for (String text : new String[] {null, "", "yesterday", "2025-01-06", "Mon, 06 Jan 2025 08:00:00 GMT later", "32 Jan 2025 08:00 GMT"}) {
            assertNull(text, DateParser.parse(text));
        }
    }
}
