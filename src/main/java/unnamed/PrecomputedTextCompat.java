/*
 * Bundles the paint and layout settings that text measurement depends on into Params values. A
 * Params is made through a chained Builder or copied from a platform PrecomputedText.Params. On
 * API 29 and up each Params also carries a matching platform object; on lower levels that field is
 * null. Comparison, hashing and the string form read the paint's properties at call time and
 * choose which ones to use by the running API level, so the same two Params can compare
 * differently on different devices.
 */
package unnamed;

import android.os.Build;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public abstract class PrecomputedTextCompat implements Spannable {
    public static final class Params {
        private final int breakStrategy;
        private final int hyphenationFrequency;
        /**
         * Can be null below API 18 when the Builder default is kept.
         */
        private final TextDirectionHeuristic textDirection;
        private final TextPaint textPaint;
        /**
         * Platform mirror of these settings, set only on API 29 and up; both constructors leave it
         * null on lower levels.
         */
        final PrecomputedText.Params params;

        public static class Builder {
            private int breakStrategy;
            private int hyphenationFrequency;
            private TextDirectionHeuristic textDirection;
            /**
             * Stored as given and passed to Params unchanged, so later changes to this paint show
             * up in the built Params and in its comparisons.
             */
            private final TextPaint textPaint;

            /**
             * Defaults depend on API level. Break strategy and hyphenation frequency start at high
             * quality and normal on 23 and up, and at simple and none below that. Text direction is
             * FIRSTSTRONG_LTR from 18 and null before.
             */
            public Builder(TextPaint paint) {
                textPaint = paint;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY;
                    hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL;
                } else {
                    hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE;
                    breakStrategy = Layout.BREAK_STRATEGY_SIMPLE;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                } else {
                    textDirection = null;
                }
            }

            /**
             * On API 29 and up, the constructor this calls also builds the platform Params from
             * the same four values.
             */
            public Params build() {
                return new Params(textPaint, textDirection, breakStrategy, hyphenationFrequency);
            }

            /**
             * None of the setters check their input, so any int or direction is accepted,
             * including null. Each setter returns this so calls can be chained before build.
             */
            public Builder setBreakStrategy(int strategy) {
                breakStrategy = strategy;
                return this;
            }

            public Builder setHyphenationFrequency(int frequency) {
                hyphenationFrequency = frequency;
                return this;
            }

            public Builder setTextDirection(TextDirectionHeuristic textDir) {
                textDirection = textDir;
                return this;
            }
        }

        /**
         * PrecomputedText.Params exists from API 28, so this constructor is only usable there and
         * above. On 28 itself the four values are copied but the platform object is dropped.
         */
        public Params(PrecomputedText.Params params) {
            textPaint = params.getTextPaint();
            textDirection = params.getTextDirection();
            breakStrategy = params.getBreakStrategy();
            hyphenationFrequency = params.getHyphenationFrequency();
            this.params = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? null : params;
        }

        /**
         * Package-private path used by Builder.build; the four values are stored as given whatever
         * the API level.
         */
        Params(TextPaint paint, TextDirectionHeuristic textDir, int strategy, int frequency) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                params = new PrecomputedText.Params.Builder(paint).setBreakStrategy(strategy).setHyphenationFrequency(frequency).setTextDirection(textDir).build();
            } else {
                params = null;
            }
            textPaint = paint;
            textDirection = textDir;
            breakStrategy = strategy;
            hyphenationFrequency = frequency;
        }

        /**
         * Compares the settings that affect measurement, apart from text direction. Each check is
         * gated by the API level that introduced its getter: letter spacing, elegant text height
         * and font features from 21, the locale list from 24, a single locale from 17. Below 23, break strategy and
         * hyphenation frequency are ignored. A null typeface matches only another null typeface.
         */
        public boolean isSameAs(Params other) {
            // The API level is read once and gates every check below.
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.M) {
                if (breakStrategy != other.getBreakStrategy() || hyphenationFrequency != other.getHyphenationFrequency()) {
                    return false;
                }
            }
            // Sizes and the other float properties are compared exactly, so 14.0 and 14.0001 count
            // as different.
            if (textPaint.getTextSize() != other.getTextPaint().getTextSize()) {
                return false;
            }
            if (textPaint.getTextScaleX() != other.getTextPaint().getTextScaleX()) {
                return false;
            }
            if (textPaint.getTextSkewX() != other.getTextPaint().getTextSkewX()) {
                return false;
            }
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                if (textPaint.getLetterSpacing() != other.getTextPaint().getLetterSpacing()) {
                    return false;
                }
                // TextUtils.equals treats two null feature strings as equal.
                if (!TextUtils.equals(textPaint.getFontFeatureSettings(), other.getTextPaint().getFontFeatureSettings())) {
                    return false;
                }
                if (textPaint.isElegantTextHeight() != other.getTextPaint().isElegantTextHeight()) {
                    return false;
                }
            }
            // The whole flag word is compared, so a difference in any single flag bit fails the
            // match.
            if (textPaint.getFlags() != other.getTextPaint().getFlags()) {
                return false;
            }
            if (sdk >= Build.VERSION_CODES.N) {
                // On 24 and up the full locale list is compared, on 17 to 23 only the single text
                // locale, and below 17 the locale is not checked at all.
                if (!textPaint.getTextLocales().equals(other.getTextPaint().getTextLocales())) {
                    return false;
                }
            } else if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !textPaint.getTextLocale().equals(other.getTextPaint().getTextLocale())) {
                return false;
            }
            // The typeface check runs on every API level.
            if (textPaint.getTypeface() == null) {
                if (other.getTextPaint().getTypeface() != null) {
                    return false;
                }
            } else if (!textPaint.getTypeface().equals(other.getTextPaint().getTypeface())) {
                return false;
            }
            return true;
        }

        public int getBreakStrategy() {
            return breakStrategy;
        }

        public int getHyphenationFrequency() {
            return hyphenationFrequency;
        }

        public TextDirectionHeuristic getTextDirection() {
            return textDirection;
        }

        public TextPaint getTextPaint() {
            return textPaint;
        }

        /**
         * Adds a reference check on text direction from API 18; below that, isSameAs alone decides
         * equality.
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Params)) {
                return false;
            }
            Params p = (Params) o;
            if (!isSameAs(p)) {
                return false;
            }
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || textDirection == p.getTextDirection();
        }

        /**
         * Hashes the paint's current properties in API tiers that follow isSameAs: letter spacing
         * and elegant text height from 21, and the locale list from 24 or the single locale from
         * 17. Text direction, break strategy and hyphenation frequency are hashed on every level.
         */
        public int hashCode() {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.N) {
                return Objects.hash(textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(), textPaint.getLetterSpacing(), textPaint.getFlags(), textPaint.getTextLocales(), textPaint.getTypeface(), textPaint.isElegantTextHeight(), textDirection, breakStrategy, hyphenationFrequency);
            }
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                return Objects.hash(textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(), textPaint.getLetterSpacing(), textPaint.getFlags(), textPaint.getTextLocale(), textPaint.getTypeface(), textPaint.isElegantTextHeight(), textDirection, breakStrategy, hyphenationFrequency);
            }
            if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return Objects.hash(textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(), textPaint.getFlags(), textPaint.getTextLocale(), textPaint.getTypeface(), textDirection, breakStrategy, hyphenationFrequency);
            } else if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Objects.hash(textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(), textPaint.getFlags(), textPaint.getTextLocale(), textPaint.getTypeface(), textDirection, breakStrategy, hyphenationFrequency);
            } else {
                return Objects.hash(textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(), textPaint.getFlags(), textPaint.getTypeface(), textDirection, breakStrategy, hyphenationFrequency);
            }
        }

        /**
         * Produces text such as "{textSize=42.0, textScaleX=1.0, textSkewX=0.0, ...}", with fields
         * gated by API level like the comparison. Font variation settings, from 26, appear here
         * only and take no part in equality.
         */
        public String toString() {
            int sdk = Build.VERSION.SDK_INT;
            StringBuilder builder = new StringBuilder("{");
            builder.append("textSize=").append(textPaint.getTextSize());
            builder.append(", textScaleX=").append(textPaint.getTextScaleX());
            builder.append(", textSkewX=").append(textPaint.getTextSkewX());
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                builder.append(", letterSpacing=").append(textPaint.getLetterSpacing());
                builder.append(", elegantTextHeight=").append(textPaint.isElegantTextHeight());
            }
            if (sdk >= Build.VERSION_CODES.N) {
                builder.append(", textLocale=").append(textPaint.getTextLocales());
            } else if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.append(", textLocale=").append(textPaint.getTextLocale());
            }
            builder.append(", typeface=").append(textPaint.getTypeface());
            if (sdk >= Build.VERSION_CODES.O) {
                builder.append(", variationSettings=").append(textPaint.getFontVariationSettings());
            }
            builder.append(", textDir=").append(textDirection);
            builder.append(", breakStrategy=").append(breakStrategy);
            builder.append(", hyphenationFrequency=").append(hyphenationFrequency);
            builder.append("}");
            return builder.toString();
        }
    }
}
