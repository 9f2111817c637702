/*
 * Callbacks the adapter makes when a header or content row is tapped, with that row's section
 * data.
 */
package com.velretro.expandablerecyclerview;

/**
 * Receives taps on the rows of an ExpandableRecyclerViewAdapter.
 */
public interface ExpandableRowOnClickListener<H, C> {
    void sectionHeaderClicked(H header, int section, int expandState);

    void sectionContentClicked(C content, int section, int position);
}
