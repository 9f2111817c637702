/*
 * Plain state for one header of the work-order list, read and written by the list code.
 */
package com.velretro.mtnaccess.model;

/**
 * Header of one section of the work-order list: title, item count, colour ("#RRGGBB") and
 * whether the section is expanded (1) or minimized (0).
 */
public class SectionHeader {

    private String title;
    private String bgcolor;
    /**
     * Item count of the section; it stays 0 until setSize is called.
     */
    private int size;
    /**
     * Starts at 1, so a newly built section is shown expanded.
     */
    private int expandedState = 1;

    public SectionHeader(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getExpandedState() {
        return expandedState;
    }

    public void setExpandedState(int expandedState) {
        this.expandedState = expandedState;
    }
}
