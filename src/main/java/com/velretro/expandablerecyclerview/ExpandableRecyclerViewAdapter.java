/*
 * Flattens the sections into adapter positions by walking them in order, each taking one header
 * row plus its content rows when expanded. onAttachedToRecyclerView copies headers, contents and
 * states from the subclass once; getItemCount, getItemViewType and onBindViewHolder then all use
 * the same walk over that copy, so they agree. The state setters change one section and redraw the
 * whole list, and taps go to the optional listener.
 */
package com.velretro.expandablerecyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter of sections: each section is a header row followed by its content rows
 * while the section is expanded (state 1); a minimized section (state 0) shows its header only.
 * The data is read from the subclass when the adapter is attached to its RecyclerView. Each
 * section starts in getSavedStateForSection(section, getDefaultExpansionStateForSection(section)).
 */
public abstract class ExpandableRecyclerViewAdapter<H, C, HVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CONTENT = 1;

    /**
     * Used to cast the generic holders back to the subclass's types when binding; a holder of
     * another class fails the cast with ClassCastException.
     */
    private final Class<HVH> headerViewHolderClass;
    private final Class<CVH> contentViewHolderClass;

    /**
     * Told about header and content taps; may be null.
     */
    protected ExpandableRowOnClickListener<H, C> expandableRowOnClickListener;

    private final List<H> headers = new ArrayList<>();
    private final List<List<C>> contents = new ArrayList<>();
    /**
     * One state per section, the same length as headers; null until the adapter is attached, which
     * the state setters check for. Only 1 counts as expanded; any other value hides the content.
     */
    private int[] expansionStates;

    public ExpandableRecyclerViewAdapter(Class<HVH> headerViewHolderClass, Class<CVH> contentViewHolderClass) {
        this.headerViewHolderClass = headerViewHolderClass;
        this.contentViewHolderClass = contentViewHolderClass;
    }

    public abstract int getNumberOfSections();

    public abstract int getDefaultExpansionStateForSection(int section);

    public abstract H getHeaderForSection(int section);

    public abstract List<C> getContentForSection(int section, ViewGroup parent);

    public abstract HVH createSectionHeaderViewHolder(ViewGroup parent);

    public abstract CVH createSectionContentViewHolder(ViewGroup parent);

    public abstract void bindSectionHeaderViewHolder(HVH viewHolder, H header, int position, int section);

    public abstract void bindSectionContentViewHolder(CVH viewHolder, C content, int section, int position, int expandState);

    /**
     * The state a section takes when its data is loaded, given the state it would otherwise have.
     */
    public abstract int getSavedStateForSection(int section, int expandedState);

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Clearing first means that reattaching reloads the data instead of appending a second
        // copy of every section.
        headers.clear();
        contents.clear();
        int sections = getNumberOfSections();
        int[] states = new int[sections];
        for (int section = 0; section < sections; section++) {
            headers.add(getHeaderForSection(section));
            List<C> content = getContentForSection(section, recyclerView);
            // A null content list becomes an empty one, so the section shows only its header even
            // when expanded.
            contents.add(content != null ? content : new ArrayList<C>());
            // The subclass may replace the default with a stored choice; for example, a default of
            // 1 with a saved 0 starts the section minimised.
            states[section] = getSavedStateForSection(section, getDefaultExpansionStateForSection(section));
        }
        expansionStates = states;
        notifyDataSetChanged();
    }

    public void setExpansionStateExpanded(int section) {
        setExpansionState(section, 1);
    }

    public void setExpansionStateMinimized(int section) {
        setExpansionState(section, 0);
    }

    private void setExpansionState(int section, int state) {
        // Before attachment, or for a section outside 0..length-1, the call is ignored rather than
        // throwing.
        if (expansionStates == null || section < 0 || section >= expansionStates.length) {
            return;
        }
        expansionStates[section] = state;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Example: three sections with 2, 0 and 4 rows, only the first and last expanded, give 3 +
        // 1 + 5 = 9 rows.
        for (int section = 0; section < headers.size(); section++) {
            count += 1 + visibleContentCount(section);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_HEADER : TYPE_CONTENT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == TYPE_HEADER ? createSectionHeaderViewHolder(parent) : createSectionContentViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // bindSectionHeaderViewHolder receives the adapter position, while
        // bindSectionContentViewHolder receives the index within the section.
        int[] at = locate(position);
        final int section = at[0];
        final int index = at[1];
        if (index < 0) {
            final H header = headers.get(section);
            bindSectionHeaderViewHolder(headerViewHolderClass.cast(holder), header, position, section);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (expandableRowOnClickListener != null) {
                        // The state is read when the row is tapped, not when it is bound, so the
                        // listener sees any change made since binding.
                        expandableRowOnClickListener.sectionHeaderClicked(header, section, expansionStates[section]);
                    }
                }
            });
        } else {
            final C content = contents.get(section).get(index);
            bindSectionContentViewHolder(contentViewHolderClass.cast(holder), content, section, index, expansionStates[section]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (expandableRowOnClickListener != null) {
                        // The index passed is the row's place in its section, not its adapter
                        // position.
                        expandableRowOnClickListener.sectionContentClicked(content, section, index);
                    }
                }
            });
        }
    }

    private int visibleContentCount(int section) {
        return expansionStates[section] == 1 ? contents.get(section).size() : 0;
    }

    /**
     * Maps an adapter position to {section, index in the section}; index -1 is the header.
     */
    private int[] locate(int position) {
        // Example: two sections holding 3 and 2 items, only the first expanded. Position 0 gives
        // {0,-1}, 3 gives {0,2} and 4 gives {1,-1}, while 5 runs past the end and throws.
        int remaining = position;
        for (int section = 0; section < headers.size(); section++) {
            int rows = 1 + visibleContentCount(section);
            if (remaining < rows) {
                return new int[]{section, remaining - 1};
            }
            remaining -= rows;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }
}
