/*
 * Connects a seek bar over a strip of 27 characters to an AllAppsRecyclerView. refresh reads the
 * recycler's section names and marks which characters have a section. Each user move, and each
 * touch start, maps the seek position to a character that has a section and scrolls the recycler
 * there. The recycler must be set before any touch or refresh, because both use it without a null
 * check. The optional indicator is shown, labelled and moved while scrubbing and hidden when the
 * touch stops, and the optional listener hears when the touch starts and ends.
 */
package me.galnetra.android.freezer.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.galnetra.android.samsungevil.R;

/**
 * The letter strip below the grid: "#" and A to Z, the letters that have apps highlighted.
 * Dragging along it scrolls the grid to the section of the letter under the finger (or the
 * nearest one before it that has apps) and shows that letter in the indicator.
 */
public class BaseRecyclerViewScrubber extends FrameLayout {
    private static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public interface OnScrubListener {
        void onScrubStart(BaseRecyclerViewScrubber scrubber);

        void onScrubEnd(BaseRecyclerViewScrubber scrubber);
    }

    private final MySeekBar seekBar;
    private final AutoExpandTextView sectionsText;
    private AllAppsRecyclerView recycler;
    private TextView scrubberIndicator;
    private OnScrubListener onScrubListener;
    private List<String> sectionNames = new ArrayList<>();

    public BaseRecyclerViewScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.scrub_layout, this, true);
        seekBar = (MySeekBar) findViewById(R.id.scrubber);
        sectionsText = (AutoExpandTextView) findViewById(R.id.scrubberText);
        // Progress runs from 0 to 26, one step per character, so a progress value is a direct
        // index into LETTERS.
        seekBar.setMax(LETTERS.length() - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code is ignored, so only a finger on the bar scrolls the
                // recycler.
                if (fromUser) {
                    scrubTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Drag mode stays on for the whole touch. The recycler then scrolls at once to the
                // touched position, because onProgressChanged does not fire when the touch lands
                // on the current progress.
                recycler.setFastScrollDragging(true);
                scrubTo(seekBar.getProgress());
                if (onScrubListener != null) {
                    onScrubListener.onScrubStart(BaseRecyclerViewScrubber.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Ends the drag mode set in onStartTrackingTouch. The recycler stays where the
                // last scrub left it.
                recycler.setFastScrollDragging(false);
                if (scrubberIndicator != null) {
                    scrubberIndicator.setVisibility(View.INVISIBLE);
                }
                if (onScrubListener != null) {
                    onScrubListener.onScrubEnd(BaseRecyclerViewScrubber.this);
                }
            }
        });
    }

    public void setRecycler(AllAppsRecyclerView recycler) {
        this.recycler = recycler;
    }

    public void setScrubberIndicator(TextView scrubberIndicator) {
        this.scrubberIndicator = scrubberIndicator;
    }

    public void setOnScrubListener(OnScrubListener onScrubListener) {
        this.onScrubListener = onScrubListener;
    }

    /**
     * Reads the recycler's sections again and highlights their letters.
     */
    public void refresh() {
        // The list is replaced here, and scrubTo reads it. Before the first refresh it is empty,
        // so scrubTo finds no section and returns without doing anything.
        sectionNames = Arrays.asList(recycler.getSectionNames());
        ArrayList<AutoExpandTextView.Section> sections = new ArrayList<>();
        for (int i = 0; i < LETTERS.length(); i++) {
            String letter = LETTERS.substring(i, i + 1);
            // A letter is highlighted only when a section name equals that one character. Longer
            // section names never match any letter.
            sections.add(new AutoExpandTextView.Section(letter, sectionNames.contains(letter)));
        }
        sectionsText.setSections(sections);
    }

    /**
     * Looks backward from index for the nearest letter with a section, then forward if there is
     * none. With only "B" and "D" present, index 3 ("C") gives "B". Index 0 ("#") finds nothing
     * backward and gives "B" going forward. If no letter has a section, it returns without
     * scrolling.
     */
    private void scrubTo(int index) {
        String section = null;
        for (int i = index; i >= 0 && section == null; i--) {
            section = present(i);
        }
        for (int i = index + 1; i < LETTERS.length() && section == null; i++) {
            section = present(i);
        }
        if (section == null) {
            return;
        }
        recycler.scrollToSection(section);
        if (scrubberIndicator != null) {
            scrubberIndicator.setText(section);
            scrubberIndicator.setVisibility(View.VISIBLE);
            // Centre the indicator over the letter under the finger.
            float letterX = getLeft() + sectionsText.getLeft() + sectionsText.getPaddingLeft()
                    + sectionsText.getCharOffset(index);
            // Uses the touched index rather than the found section, so the indicator follows the
            // finger even while it shows an earlier letter. Subtracting half the width puts the
            // indicator's centre at letterX.
            scrubberIndicator.setTranslationX(
                    letterX - scrubberIndicator.getLeft() - scrubberIndicator.getWidth() / 2f);
        }
    }

    /**
     * Returns the letter at index if it names a section, else null. index must lie between 0 and
     * 26.
     */
    private String present(int index) {
        String letter = LETTERS.substring(index, index + 1);
        return sectionNames.contains(letter) ? letter : null;
    }
}
