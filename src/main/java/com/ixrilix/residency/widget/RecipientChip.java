/*
 * Shows one message recipient as a chip inflated from a layout, with a name, an avatar loaded
 * through the Universal Image Loader singleton, and a delete button. One flag, flipped by
 * toggleView, drives both the chip's selected state and the delete button's visibility. A
 * delete-button press either flips that flag or, when it is already set, deletes the chip.
 * Deletion first asks an optional listener and otherwise detaches the chip from its parent.
 */
package com.ixrilix.residency.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilix.residency.R;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RecipientChip extends RelativeLayout implements View.OnClickListener {
    public static final String TAG = "RecipientChip";

    private ImageView mImageAvatar;
    private TextView mTvText;
    private ImageButton mBtnDelete;

    /**
     * Current toggle state; true means the chip is selected and its delete button shown, and a
     * delete-button press then deletes instead of toggling.
     */
    private boolean mIsDeletable;
    /**
     * Permission to delete at all; delete and the chip's own onClick do nothing unless this is
     * true.
     */
    private boolean mCanDelete;

    private OnDeleteClickedListener mDeleteListener;

    private User mUser;

    // ===========================================================
    // Constructor
    // ===========================================================
    public RecipientChip(Context context, boolean canDelete, User user) {
        // build runs inside this call while mCanDelete is still at its default of false, so the
        // flag and user are stored only after the views exist.
        this(context);
        mCanDelete = canDelete;
        mUser = user;
    }

    public RecipientChip(Context context) {
        super(context);
        build(context);
    }

    public RecipientChip(Context context, AttributeSet attrs) {
        super(context, attrs);
        build(context);
    }

    public RecipientChip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        build(context);
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private void build(Context context) {
        LayoutInflater.from(context).inflate(R.layout.widget_recipients_item, this, true);
        mTvText = (TextView) findViewById(R.id.item_chips_recipient_name);
        mImageAvatar = (ImageView) findViewById(R.id.item_chips_recipient_img);
        mBtnDelete = (ImageButton) findViewById(R.id.item_chips_recipient_delete);
        // Reset before toggling: toggleView flips the flag, so build ends with mIsDeletable true,
        // the chip selected and the delete button passed as visible.
        mIsDeletable = false;
        toggleView();

        mBtnDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A press while not deletable only reveals the delete state; the next press
                // deletes.
                if (isDeletable()) {
                    delete();
                } else {
                    toggleView();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // A chip built with canDelete false never changes state through this handler.
        if (mCanDelete) {
            toggleView();
        }
    }

    private void toggleView() {
        mIsDeletable = !mIsDeletable;
        setSelected(mIsDeletable);
        Utils.setViewVisibility(mBtnDelete, mIsDeletable);
    }

    private void delete() {
        // With canDelete false a delete request does nothing, not even a toggle, so the chip keeps
        // its current state.
        if (mCanDelete) {
            if (mDeleteListener != null) {
                // True means the listener handled the deletion itself; false, or having no
                // listener at all, makes the chip remove itself from its parent.
                boolean isDeleted = mDeleteListener.deleteClicked(this);
                if (!isDeleted) {
                    remove();
                }
            } else {
                remove();
            }
            // delete is reached only while mIsDeletable is true, so this flip always leaves the
            // chip unselected with its button hidden, whether or not it was removed.
            toggleView();
        }
    }

    /**
     * Requires the chip to be attached; a ViewGroup parent satisfies the ViewManager cast, while a
     * null parent would throw here.
     */
    private void remove() {
        ((ViewManager) getParent()).removeView(this);
    }

    public void setText(String text) {
        mTvText.setText(text);
    }

    public void setImageUrl(String url) {
        ImageLoader.getInstance().displayImage(url, mImageAvatar);
    }

    public boolean isDeletable() {
        return mIsDeletable;
    }

    public boolean isCanDelete() {
        return mCanDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.mCanDelete = canDelete;
    }

    public void setDeleteListener(OnDeleteClickedListener deleteListener) {
        this.mDeleteListener = deleteListener;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    /**
     * Return true when the listener has dealt with removal itself; false lets the chip remove
     * itself.
     */
    public interface OnDeleteClickedListener {
        boolean deleteClicked(RecipientChip chip);
    }
}
