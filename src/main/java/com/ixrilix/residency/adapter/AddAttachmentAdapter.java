package com.ixrilix.residency.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrilix.residency.NchBaseAdapter;
import com.ixrilix.residency.R;

import java.util.ArrayList;

/**
 * Specialty adapter for the list that shows when user clicks on the
 * "add attachment" imageview in create message.
 *
 */
public class AddAttachmentAdapter extends NchBaseAdapter<AddAttachmentAdapter.AttachmentListItem> {

    /**
     * Command codes are stored per item and read back by getCommand, so click handling depends on
     * the item, not on its position.
     */
    public static final int COMMAND_ADD_IMAGE = 0;
    public static final int COMMAND_TAKE_PICTURE = 1;

    /**
     * Holder class for each item on the create message attachment list.
     *
     */
    public static class AttachmentListItem {
        private int command;
        private String title;

        public int getCommand() {
            return command;
        }

        public String getTitle() {
            return title;
        }

        public AttachmentListItem(String title, int command) {
            this.title = title;
            this.command = command;
        }
    }


    public AddAttachmentAdapter(Context context) {
        super(context);
        // Guards against the base class having left items unset; the list must exist before
        // buildList adds to it.
        if (items == null) {
            items = new ArrayList<>();
        }
        buildList();
    }


    /**
     * Add order fixes the positions: 0 is the gallery option and 1 is the camera option.
     */
    protected void buildList() {
        // Build the options list here
        AttachmentListItem item = new AttachmentListItem(mContext.getString(R.string.dh_messaging_attachment_img_gallery), COMMAND_ADD_IMAGE);
        items.add(item);
        item = new AttachmentListItem(mContext.getString(R.string.dh_messaging_attachment_img_camera), COMMAND_TAKE_PICTURE);
        items.add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflate only when no recycled row is given; a reused row keeps its layout and only gets
        // a new title.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_add_attachment, parent, false);
        }

        TextView title = (TextView) view.findViewById(R.id.item_add_attachment_text);
        AttachmentListItem item = items.get(position);
        title.setText(item.getTitle());
        return view;
    }

    /**
     * Given the marker value, return the corresponding command.
     *
     * @param which Position of the item clicked, which has a marker.
     * @return The command for that item.
     */
    public int getCommand(int which) {
        // Reads the command from the item at the clicked position, so the result stays right if
        // the list order changes.
        AttachmentListItem item = getItem(which);
        return item.getCommand();
    }

}
