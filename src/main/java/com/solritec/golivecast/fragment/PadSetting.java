/*
 * Shows six media pads backed by the activity's current media data set and lets the user trigger,
 * assign, edit or clear each one. Pad taps go through OnClicked_Pad: an empty pad opens a
 * ChooseMediaSetting chooser whose result comes back through OnNotify_ChooseMediaSettingSelected,
 * while a filled pad has its shown state toggled. The pin toggle switches edit mode, which decides
 * whether a pad's menu button clears the pad after confirmation or opens its media editor.
 * mSelectedPadIndex carries the tapped pad from the first click to the chooser's callback, and
 * UpdatePadButton repaints a pad from its item.
 */
package com.solritec.golivecast.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.datas.GoLiveMediaDataSet;
import com.solritec.golivecast.datas.GoLiveMediaItem;
import com.solritec.golivecast.dialog.ConfirmDialog;
import com.solritec.golivecast.dialog.ConfirmDialogCallback;
import com.solritec.golivecast.view.PadItemView;

public class PadSetting extends Fragment implements View.OnClickListener {
    private final String LOG_TAG = "PadSetting";

    /**
     * Set by the constructor, so it always points at the most recently constructed instance.
     */
    public static PadSetting gPadSetting = null;
    /**
     * Returns the last constructed instance if there is one; otherwise the new instance registers
     * itself through the constructor.
     */
    public static PadSetting GetSharedInstance() {
        if (gPadSetting != null) return gPadSetting;
        return new PadSetting();
    }

    private boolean mEditMode;
    private PadItemView[] mPadItems;
    private ToggleButton mPinButton;
    private ChooseMediaSetting mChoosemediaSetting;
    /**
     * Set by OnClicked_Pad and OnNotify_PadRemoving; OnNotify_ChooseMediaSettingSelected reads it
     * later to find which item to fill.
     */
    private int mSelectedPadIndex;

    public PadSetting() {
        gPadSetting = this;
        mPadItems = new PadItemView[6];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pad_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPadItems[0] = view.findViewById(R.id.pad1_view);
        mPadItems[0].SetOwner(this);
        // Pad views get 1-based numbers (1 to 6), while mPadItems and the data set are indexed
        // from 0.
        mPadItems[0].SetPadIndex(1);
        mPadItems[1] = view.findViewById(R.id.pad2_view);
        mPadItems[1].SetOwner(this);
        mPadItems[1].SetPadIndex(2);
        mPadItems[2] = view.findViewById(R.id.pad3_view);
        mPadItems[2].SetOwner(this);
        mPadItems[2].SetPadIndex(3);
        mPadItems[3] = view.findViewById(R.id.pad4_view);
        mPadItems[3].SetOwner(this);
        mPadItems[3].SetPadIndex(4);
        mPadItems[4] = view.findViewById(R.id.pad5_view);
        mPadItems[4].SetOwner(this);
        mPadItems[4].SetPadIndex(5);
        mPadItems[5] = view.findViewById(R.id.pad6_view);
        mPadItems[5].SetOwner(this);
        mPadItems[5].SetPadIndex(6);

        mPinButton = view.findViewById(R.id.pin_toggleButton);
        mPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle's checked state is the single source for edit mode; every pad is told
                // so it can change how it looks and behaves.
                mEditMode = mPinButton.isChecked();
                for (int i=0; i<6; i++) mPadItems[i].SetEditEnable(mEditMode);
            }
        });
        view.setOnClickListener(this);

        UpdateAllPad();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Repaints from the data set each time the fragment returns, and always leaves edit mode
        // off with the pin released.
        UpdateAllPad();
        mEditMode = false;
        mPinButton.setChecked(false);
        for (int i=0; i<6; i++) mPadItems[i].SetEditEnable(mEditMode);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Requires BroadcastActivity.gBroadcastActivity and its current data set to exist; reads items
     * 0 to 5 into the matching pads.
     */
    public void UpdateAllPad() {
        GoLiveMediaDataSet dataset = BroadcastActivity.gBroadcastActivity.GetCurrentMediaDataSet();
        for (int i=0; i<6; i++) {
            GoLiveMediaItem mediaitem = dataset.GetMediaItemAtIndex(i);
            UpdatePadButton(i, mediaitem);
        }
    }

    public void OnClicked_Pad(int index) {
        mSelectedPadIndex = index;
        GoLiveMediaItem mediaitem = BroadcastActivity.gBroadcastActivity.GetCurrentMediaDataSet().GetMediaItemAtIndex(index);
        // An empty pad first hides other settings, then pushes a chooser in place of
        // fragmentContainer; the back stack entry lets Back close it.
        if (mediaitem.isEmpty()) {
            BroadcastActivity.gBroadcastActivity.ShowSetting(0, null);
            mChoosemediaSetting = new ChooseMediaSetting();
            mChoosemediaSetting.setOwner(this);
            FragmentTransaction transaction = BroadcastActivity.gBroadcastActivity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, mChoosemediaSetting);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            // A filled pad flips its shown state, e.g. an item currently shown is sent false and
            // gets hidden.
            boolean is_shown = !mediaitem.isShown();
            BroadcastActivity.gBroadcastActivity.ExecPadFunctionAtIndex(mSelectedPadIndex, is_shown);
        }
    }

    public void OnClicked_PadMenu(int index) {
        // In edit mode the menu button asks to clear the pad; otherwise it opens the media editor
        // for it.
        if (mEditMode) {
            OnNotify_PadRemoving(mPadItems[index]);
        } else {
            OnNotify_EditMedia(index);
        }
    }

    /**
     * Assumes a chooser is open; OnNotify_ClosePanel is the guarded path that checks this first.
     */
    public void OnNotify_HideChooseMediaSetting() {
        BroadcastActivity.gBroadcastActivity.getSupportFragmentManager().beginTransaction().remove(mChoosemediaSetting).commit();
        mChoosemediaSetting = null;
    }


    public void OnNotify_ChooseMediaSettingSelected(int mode) {
        GoLiveMediaItem mediaitem = BroadcastActivity.gBroadcastActivity.GetCurrentMediaDataSet().GetMediaItemAtIndex(mSelectedPadIndex);
        // The item is cleared before being given its new type, so nothing from an earlier
        // assignment remains; any unlisted mode becomes a picture.
        mediaitem.Clear();
        switch (mode) {
            case GoLiveMediaItem.GoLiveMediaType_Text:
                mediaitem.AssignTelop("");
                break;
            case GoLiveMediaItem.GoLiveMediaType_SFX:
                mediaitem.AssignSFX(null);
                break;
            case GoLiveMediaItem.GoLiveMediaType_Music:
                mediaitem.AssignMusic(null);
                break;
            default:
                mediaitem.AssignPicture(null);
                break;
        }
        BroadcastActivity.gBroadcastActivity.getSupportFragmentManager().beginTransaction().remove(mChoosemediaSetting).commit();
        mChoosemediaSetting = null;

        // The chooser is removed first, then the editor opens on the newly typed but still blank
        // item.
        BroadcastActivity.gBroadcastActivity.OpenMediaSetting(mediaitem);
    }

    public void UpdatePadButton(int index, GoLiveMediaItem mediaitem) {
        PadItemView padButton = mPadItems[index];
        // Null until onViewCreated has bound the pads, so calls made earlier are ignored.
        if (padButton == null) return;

        padButton.SetThumbnailImage(mediaitem.GetThumbnailImage());
        mPadItems[index].SetSelectedFrame(mediaitem.isShown());
        // The menu button appears only for assigned pads, since there is nothing to edit or clear
        // on an empty one.
        mPadItems[index].ShowPadMenuButton(!mediaitem.isEmpty());
    }

    public void OnNotify_EditMedia(int index) {
        GoLiveMediaItem mediaitem = BroadcastActivity.gBroadcastActivity.GetCurrentMediaDataSet().GetMediaItemAtIndex(index);
        // Passes false, the same flag OnClicked_Pad uses as the new shown state, before opening
        // the editor.
        BroadcastActivity.gBroadcastActivity.ExecPadFunction(mediaitem, false);
        BroadcastActivity.gBroadcastActivity.OpenMediaSetting(mediaitem);
    }

    public void OnNotify_PadRemoving(PadItemView senderView) {
        int index = senderView.GetPadIndex();
        final GoLiveMediaItem mediaitem = BroadcastActivity.gBroadcastActivity.GetCurrentMediaDataSet().GetMediaItemAtIndex(index);
        // Nothing to clear on an empty pad, so no dialog is shown.
        if (mediaitem.isEmpty()) return;

        // Final copies are captured by the dialog callback, which runs after this method has
        // returned.
        final int padIndex = index;
        mSelectedPadIndex = index;

        Resources resources = getResources();
        final ConfirmDialog dlg = new ConfirmDialog();
        dlg.SetMessage(resources.getString(R.string.msg_clearassign));
        dlg.SetPositiveButtonTitle(resources.getString(R.string.alert_delete));
        dlg.SetCallback(new ConfirmDialogCallback() {
            @Override
            public void OnNotify_Positive() {
                // Only on confirmation is the item passed false, cleared and its pad repainted;
                // cancelling leaves it as it was.
                BroadcastActivity.gBroadcastActivity.ExecPadFunction(mediaitem, false);
                mediaitem.Clear();
                UpdatePadButton(padIndex, mediaitem);
            }
            @Override
            public void OnNotify_Negative() {
            }
        });
        dlg.show(getFragmentManager(), "");
    }

    public void OnNotify_ClosePanel() {
        if (mChoosemediaSetting != null) {
            OnNotify_HideChooseMediaSetting();
        }
    }
}
