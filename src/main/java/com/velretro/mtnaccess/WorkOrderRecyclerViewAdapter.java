/*
 * Shows work orders from LocalDb in three collapsible sections: assigned, accepted and history.
 * Each section has a header with a title, a fixed colour and a count of its orders. The expandable
 * base class asks this adapter for headers and content, and for view holders that it creates and
 * binds. The constructor registers the adapter as its own click listener, so a tap on a header
 * toggles that section through sectionHeaderClicked. The content view holder created most recently
 * is kept in a field and returned by getHolder.
 */
package com.velretro.mtnaccess;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velretro.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.velretro.expandablerecyclerview.ExpandableRowOnClickListener;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.model.SectionHeader;
import com.velretro.mtnaccess.model.WorkOrder;
import com.velretro.mtnaccess.model.WorkOrderData;
import com.velretro.mtnaccess.viewHolder.HeaderViewHolder;
import com.velretro.mtnaccess.viewHolder.WorkOrderViewHolder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WorkOrderRecyclerViewAdapter extends ExpandableRecyclerViewAdapter<SectionHeader, WorkOrder, HeaderViewHolder, WorkOrderViewHolder> implements ExpandableRowOnClickListener<SectionHeader, WorkOrder> {

    Context context;
    /**
     * Each call to createSectionContentViewHolder overwrites this field, so it holds only the most
     * recently created holder and is not tied to any particular row.
     */
    WorkOrderViewHolder holder;

    public WorkOrderRecyclerViewAdapter(Context context) {
        super(HeaderViewHolder.class, WorkOrderViewHolder.class);
        this.context = context;
        // Puts the adapter itself in the inherited listener field, so header and content clicks
        // reach the callbacks defined below.
        this.expandableRowOnClickListener = this;


    }

    @Override
    public int getNumberOfSections() {
        // Section 0 is assigned, 1 is accepted and 2 is history; the header and content methods
        // send any other index to history through their default branch.
        return 3;
    }

    @Override
    public int getDefaultExpansionStateForSection(int section) {
        // State 1 means expanded in this class: sectionHeaderClicked minimizes on 1, and any state
        // other than 0 shows the up arrow, so every section starts open.
        return 1;
    }

    @Override
    public SectionHeader getHeaderForSection(int section) {
        switch (section) {
            case 0: {
                SectionHeader sectionHeader = new SectionHeader(context.getResources().getString(R.string.wo_listing_header1));
                sectionHeader.setBgcolor("#729EB3");
                // The count comes from its own LocalDb query, separate from getContentForSection,
                // so it reflects the store at the moment the header is built.
                sectionHeader.setSize(LocalDb.getAssignedWoFromLocalDb().size());
                return sectionHeader;

            }
            case 1: {
                SectionHeader sectionHeader = new SectionHeader(context.getResources().getString(R.string.wo_listing_header2));
                sectionHeader.setBgcolor("#8f92dC");
                sectionHeader.setSize(LocalDb.getAcceptedWoFromLocalDb().size());
                return sectionHeader;

            }
            default: {
                SectionHeader sectionHeader = new SectionHeader(context.getResources().getString(R.string.wo_listing_header3));
                sectionHeader.setBgcolor("#ABABAB");
                sectionHeader.setSize(LocalDb.getHistoryWoFromLocalDb().size());
                return sectionHeader;
            }
        }
    }

    /**
     * The no-argument Handler posts to the calling thread's Looper, so this must run on a thread
     * that has one, usually the main thread. After 500 ms it expands every section.
     */
    public void setContentExpanded() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < getNumberOfSections(); i++) {
                    setExpansionStateExpanded(i);
                }
            }
        }, 500);
    }


    // Orders work orders by the last five digits of their site access id, highest first
    Comparator<WorkOrder> comparator = new Comparator<WorkOrder>() {

        @Override
        public int compare(WorkOrder o1, WorkOrder o2) {
            int idNumber1 = -1, idNumber2 = -1;
            try {
                // Takes the last five characters, so "SA-000123" becomes "00123", which is 123. An
                // id shorter than five characters or ending in non-digits throws and keeps -1, so
                // it sorts after every id that ends in five digits.
                idNumber1 = Integer.parseInt(o1.getWorkOrderData().getSiteAccessId().substring(o1.getWorkOrderData().getSiteAccessId().length() - 5));
            }
            catch(Exception e)
            {
                // Any failure, including a null work order data or a null site access id, is only
                // logged and leaves the value at -1.
                Log.d("MTN RecyleAdapter","Exception thrown in comparing two siteids "+e);
            }
            try {
                idNumber2 = Integer.parseInt(o2.getWorkOrderData().getSiteAccessId().substring(o2.getWorkOrderData().getSiteAccessId().length() - 5));
            }
            catch(Exception e)
            {
                Log.d("MTN RecyleAdapter","Exception thrown in comparing two siteids "+e);
            }
                // Subtracting in reverse order gives a descending sort: comparing 123 with 456
                // returns 333, so 456 comes first. Both values come from at most five characters,
                // so the difference cannot overflow an int.
                return idNumber2 - idNumber1;

        }
    };

    @Override
    public List<WorkOrder> getContentForSection(int section, ViewGroup parent) {
        switch (section) {
            case 0: {
                List<WorkOrder> list = LocalDb.getAssignedWoFromLocalDb();
                // The list is sorted in place before it is returned, so rows appear highest site
                // access number first.
                Collections.sort(list, comparator);
                return list;
            }

            case 1: {
                List<WorkOrder> list = LocalDb.getAcceptedWoFromLocalDb();
                Collections.sort(list, comparator);
                return list;
            }

            default: {
                List<WorkOrder> list = LocalDb.getHistoryWoFromLocalDb();
                Collections.sort(list, comparator);
                return list;
            }
        }
    }

    @Override
    public HeaderViewHolder createSectionHeaderViewHolder(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only to resolve the layout parameters.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_row_one, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public WorkOrderViewHolder createSectionContentViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.content_workorder, parent, false);
        // Replaces the holder field on every creation, which is the value getHolder returns.
        holder = new WorkOrderViewHolder(view,context);
        Log.d("Inside", "createSectionContentViewHolder: ");
        return holder;
    }

    @Override
    public void bindSectionHeaderViewHolder(HeaderViewHolder viewHolder, SectionHeader header, int position, int section) {
        viewHolder.setHeaderText(header.getTitle());
        viewHolder.setListSize(header.getSize()+"");
        // Color.parseColor throws IllegalArgumentException on a malformed string, so the colours
        // set in getHeaderForSection must stay valid hex values.
        viewHolder.setBackgroundColor(Color.parseColor(header.getBgcolor()));
        // Expanded state 0 shows the down arrow; any other value, normally 1, shows the up arrow.
        if(header.getExpandedState()==0)
        viewHolder.setHeaderSectionArrowImage(R.drawable.ic_arrow_down);
        else
            viewHolder.setHeaderSectionArrowImage(R.drawable.ic_arrow_up);

    }


    @Override
    public void bindSectionContentViewHolder(WorkOrderViewHolder viewHolder, WorkOrder content, int section, int position, int expandState) {
        viewHolder.setWorkOrder(content);
        WorkOrderData workOrderData = content.getWorkOrderData();
        viewHolder.set_RemedyRefNo_tv(workOrderData.getSynopsisFields().getRemedyRefNo());
        viewHolder.set_status_tv(workOrderData.getSynopsisFields().getStatus());
        // Falls back to the detailed description when the short description is null or empty. For
        // example, a short description of "" shows the detailed text instead.
        if (workOrderData.getSynopsisFields().getShortDescription() != null &&
                !workOrderData.getSynopsisFields().getShortDescription().equalsIgnoreCase(""))
            viewHolder.set_shortDescription_tv(workOrderData.getSynopsisFields().getShortDescription());
        else {
            viewHolder.set_shortDescription_tv(workOrderData.getDetailedFields().getDetailedDesc());
        }
        viewHolder.set_siteId_tv(workOrderData.getSynopsisFields().getSiteId());
        viewHolder.set_siteAddress_tv(workOrderData.getSynopsisFields().getSiteAddress());

        viewHolder.set_start_date_time_value_tv(workOrderData.getSynopsisFields().getStartDateTime());
        viewHolder.set_end_date_time_value(workOrderData.getSynopsisFields().getEndDateTime());


        viewHolder.changeViewHolderAsPerWOType();
        // Holders are reused across rows, so the section and position are rewritten on every bind.
        viewHolder.setSectionIndex(section);
        viewHolder.setPosition(position);
    }

    @Override
    public int getSavedStateForSection(int section, int expandedState) {
        // Sections 0 and 2 always come back minimized. Section 1 stays expanded only when passed
        // 1: (1, 1) gives 1, (1, 5) gives 0 and (0, 1) gives 0.
        if (section == 0 || section == 2)
            return 0;
        if (expandedState == 1)
            return expandedState;
        else return 0;
    }

    @Override
    public void sectionHeaderClicked(SectionHeader sectionHeader, int section, int expandState) {
        // Updates the adapter's expansion state and the header's own state together. The header's
        // state is what bindSectionHeaderViewHolder reads to pick the arrow.
        if (expandState == 1) {
            this.setExpansionStateMinimized(section);
            sectionHeader.setExpandedState(0);
       } else {
            this.setExpansionStateExpanded(section);
            sectionHeader.setExpandedState(1);
       }
    }

    @Override
    public void sectionContentClicked(WorkOrder workOrder, int section, int position) {

    }

    public WorkOrderViewHolder  getHolder()
    {
        return holder;
    }
}
