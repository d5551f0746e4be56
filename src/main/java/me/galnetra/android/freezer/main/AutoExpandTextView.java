/*
 * Single-line text view that widens its letter spacing until the text fills the width inside the
 * padding, and records a running horizontal position for each character. refitText runs after text
 * changes, width changes, precision changes and line-count calls. It measures with a private
 * TextPaint copy, bisects a spacing between 0 and 100, fills charOffsets, and then applies the
 * spacing to the view. setSections builds the text from the first letter of each section, colored
 * by whether that section is highlighted. Letter spacing is changed only on Lollipop and later.
 */
package me.galnetra.android.freezer.main;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

import me.galnetra.android.samsungevil.R;

public class AutoExpandTextView extends TextView {

    private float precision;
    private TextPaint textPaint;
    private float[] charOffsets;

    public AutoExpandTextView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AutoExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AutoExpandTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Bisection: each call measures the text at the midpoint and recurses into the half that moves
     * the width toward targetWidth. It stops once the interval is narrower than precision and then
     * returns the midpoint if that still fits, otherwise low. With precision 0.01, the 0 to 100
     * range ends after about 14 halvings; the first try is 50, then 25 if that was too wide. Below
     * Lollipop the spacing never changes the width, and the result is never applied.
     */
    private static float computeLetterSpacing(
            CharSequence text, TextPaint paint, float targetWidth, float low, float high, float precision) {
        float spacing = (low + high) / 2f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paint.setLetterSpacing(spacing);
        }
        float newWidth = paint.measureText(text, 0, text.length());

        if ((high - low) < precision) {
            return (newWidth < targetWidth) ? spacing : low;
        } else if (newWidth > targetWidth) {
            return computeLetterSpacing(text, paint, targetWidth, low, spacing, precision);
        } else if (newWidth < targetWidth) {
            return computeLetterSpacing(text, paint, targetWidth, spacing, high, precision);
        } else {
            return spacing;
        }
    }

    /**
     * Reads the precision attribute when attributes are given, defaulting to 0.01. textPaint has
     * to exist before setPrecision, because setPrecision calls refitText; since the field starts
     * at 0, any nonzero precision triggers that refit here.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Get the precision (if one was set).
        float precision = 0.01f;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutofitTextView, defStyle, 0);
            precision = ta.getFloat(R.styleable.AutofitTextView_precision, precision);
            ta.recycle();
        }

        textPaint = new TextPaint();
        setPrecision(precision);
    }

    public float getPrecision() {
        return precision;
    }

    public void setPrecision(float precision) {
        if (precision != this.precision) {
            this.precision = precision;
            refitText();
        }
    }

    /**
     * Whatever count is passed, this method and setLines both force one line, because the fit
     * assumes the whole text sits on a single row.
     */
    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(1);
        refitText();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(1);
        refitText();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        refitText();
    }


    /**
     * Returns 0 when no offsets have been computed or the index lies past the last character.
     */
    public float getCharOffset(int index) {
        if (charOffsets != null && index < charOffsets.length) {
            return charOffsets[index];
        }
        return 0f;
    }

    /**
     * Clears the old offsets first; refitText rebuilds them after setText triggers onTextChanged.
     * Sections with null or empty text add no letter, so the text can be shorter than the list.
     */
    public void setSections(ArrayList<Section> sections) {
        charOffsets = null;
        if (sections == null || sections.size() == 0) {
            setText("");
        } else {
            Resources res = getContext().getResources();
            int activeColor = res.getColor(R.color.app_scrubber_highlight_color);
            int inactiveColor = res.getColor(R.color.app_scrubber_gray_color);

            SpannableStringBuilder string = new SpannableStringBuilder();
            for (Section section : sections) {
                if (!TextUtils.isEmpty(section.text)) {
                    SpannableString cs = new SpannableString(section.text.substring(0, 1));
                    ForegroundColorSpan span = new ForegroundColorSpan(section.highlighted ? activeColor : inactiveColor);
                    cs.setSpan(span, 0, cs.length(), 0);
                    string.append(cs);
                }
            }

            setText(string);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w != oldw) {
            refitText();
        }
    }

    private void refitText() {
        CharSequence text = getText();
        if (!TextUtils.isEmpty(text)) {
            // Scale the letter spacing so the text fills the available width.
            TransformationMethod method = getTransformationMethod();
            if (method != null) {
                text = method.getTransformation(text, this);
            }

            // Nothing is fitted until the view has a positive inner width; onSizeChanged triggers
            // the fit once it does.
            int targetWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            if (targetWidth > 0) {
                // Working on a copy keeps the bisection's trial spacings off the view's own paint.
                textPaint.set(getPaint());
                textPaint.setTextSize(getTextSize());
                float letterSpacing = computeLetterSpacing(text, textPaint, targetWidth, 0.0f, 100.0f, precision);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textPaint.setLetterSpacing(letterSpacing);
                }

                // The offsets are measured with the chosen spacing already set on textPaint, so
                // they include the extra spacing.
                computeCharOffsets(text);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    super.setLetterSpacing(letterSpacing);
                }
            }
        }
    }

    /**
     * Starts at half the first character's width and adds each later character's full width.
     * Example: widths 10, 12 and 8 give 5, 17 and 25.
     */
    private void computeCharOffsets(CharSequence text) {
        charOffsets = new float[text.length()];
        for (int i=0; i < text.length(); i++) {
            if (i == 0) {
                charOffsets[0] = textPaint.measureText(text, 0, 1) / 2f;
            } else {
                charOffsets[i] = charOffsets[i-1] + textPaint.measureText(text, i, i+1);
            }
        }
    }

    /**
     * Entry for setSections: only the first character of text is shown, in the highlight color
     * when highlighted is true and in gray otherwise.
     */
    public static class Section {
        public String text;
        public boolean highlighted;

        public Section(String text, boolean highlighted) {
            this.text = text;
            this.highlighted = highlighted;
        }
    }
}
