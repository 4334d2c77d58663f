package ae.mivotro.SurahYasinMp3;

import java.util.Date;

final class DateParser {
    private DateParser() {
    }

    static Date parse(String text) {
        return null;
    }
}
