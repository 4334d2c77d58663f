package ae.mivotro.SurahYasinMp3;

/**
 * Attribute sets read by the app's own views.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleable {
        /**
         * Index 0 is the scrim drawable (insetForeground).
         */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
