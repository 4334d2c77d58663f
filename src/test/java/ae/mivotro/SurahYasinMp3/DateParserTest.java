package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateParserTest {
    @Test
    public void readsRfc822AndIso8601DatesAndNothingElse() {
        // 2025-01-06T08:00:00Z
        long time = 1736150400000L;
        String[] dates = {"Mon, 06 Jan 2025 08:00:00 GMT", "Mon, 6 Jan 2025 09:00 +0100", "06 Jan 2025 03:00:00 EST",
            "6 Jan 2025 08:00 UTC", " 2025-01-06T08:00:00Z ", "2025-01-06T10:00:00+02:00", "2025-01-06T02:30:00-0530"};
        for (String date : dates) {
            assertEquals(date, time, DateParser.parse(date).getTime());
        }
        for (String text : new String[] {null, "", "yesterday", "2025-01-06", "Mon, 06 Jan 2025 08:00:00 GMT later", "32 Jan 2025 08:00 GMT"}) {
            assertNull(text, DateParser.parse(text));
        }
    }
}
