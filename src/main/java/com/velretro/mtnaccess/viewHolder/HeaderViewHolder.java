/*
 * Binds a RecyclerView section-header row: the constructor looks up its title, count, container
 * and arrow views by id once, and the setters write text, an arrow image and a background color
 * into them.
 */
package com.velretro.mtnaccess.viewHolder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velretro.mtnaccess.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    TextView headerTextView;
    TextView list_size_tv;
    ViewGroup headerContainer;
    ImageView headerSectionArrowImage;

    /**
     * The argument is a drawable resource id, which ImageView loads itself.
     */
    public void setHeaderSectionArrowImage(int resid){
        headerSectionArrowImage.setImageResource(resid);
    }
    /**
     * If the inflated layout lacks one of these ids, that field stays null and its setter throws.
     */
    public HeaderViewHolder(@NonNull View itemView) {
        super(itemView);
        headerTextView= itemView.findViewById(R.id.header_text_view);
        list_size_tv= itemView.findViewById(R.id.list_size_tv);
        headerContainer = itemView.findViewById(R.id.headerContainer);
        headerSectionArrowImage = itemView.findViewById(R.id.headerSectionArrowImage);
    }

    public void setHeaderText(String headerText) {
        this.headerTextView.setText(headerText);
    }
    public void setListSize(String listSize) {
        this.list_size_tv.setText(listSize);
    }

    /**
     * View.setBackgroundColor treats the int as an ARGB color value, so a color resource id must
     * be resolved to its color first.
     */
    public void setBackgroundColor(int resColor) {
        this.headerContainer.setBackgroundColor(resColor);
    }
}
