/*
 * Lists the files in the photo-movie folder as a four-column grid of thumbnails. A right swipe
 * deletes a file from disk, and a tap opens a PhotoMovieLayoutFragment child to pick a layout.
 * SearchPhotoMovieFolder runs as a posted handler task. It reuses entries from a static cache
 * keyed by path, builds any missing thumbnail by trying a picture decode and then a video frame,
 * sorts the list and posts adapter updates to the main looper. When the child reports Done, the
 * layout and the selected media are written into the item given to SetParameter, which then goes
 * to the broadcast activity.
 */
package com.solritec.golivecast.fragment.photomovie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.R;
import com.solritec.golivecast.adapter.OnRecyclerClickListener;
import com.solritec.golivecast.adapter.PhotoMovieRecycleViewAdapter;
import com.solritec.golivecast.datas.GoLiveMediaItem;
import com.solritec.golivecast.listitem.PhotoMovieListItem;
import com.solritec.golivecast.player.PictureAllocater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PhotoMovieSettingFragment extends Fragment {
    private GoLiveMediaItem mTargetMediaItem;
    /**
     * Starts from the target item's type but is overwritten with the tapped file's type in
     * OnNotify_SelectedItem.
     */
    private boolean mIsVideo;
    private ProgressBar mProgressBar;
    private RecyclerView mRecycleGridView;
    private PhotoMovieRecycleViewAdapter mPhotoMovieAdapter;
    /**
     * The adapter holds this same list object, so every scan clears and refills it in place
     * instead of replacing it.
     */
    private List<PhotoMovieListItem> mFileList;

    /**
     * Bound in pixels for the long side of a thumbnail and the side of the blank placeholder.
     */
    private final int ThumbnailSize = 200;
    /**
     * Static, so entries outlive this fragment and are reused by later instances; keyed by
     * absolute file path.
     */
    protected static HashMap<String, PhotoMovieListItem> gItemCache; // cache thumbnail & list-view-item of movie file
    private Button mLibraryButton;

    // If photo or movie be used by player, "mSelectedMediaUri" hold that uri.
    private Uri mSelectedMediaUri;

    /**
     * The cache is created only once and is shared by all later instances.
     */
    public PhotoMovieSettingFragment() {
        if(gItemCache == null)
            gItemCache = new HashMap<>();
    }

    public void SetParameter(GoLiveMediaItem targetItem) {
        mTargetMediaItem = targetItem;
        mIsVideo = targetItem.GetMediaType() == GoLiveMediaItem.GoLiveMediaType_Video;
    }

    /**
     * Empties the list but keeps the object; the items stay alive in gItemCache and are not
     * released.
     */
    private void FreeItemList() {
        if (mFileList == null)
            return;
        mFileList.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 画像フォルダを検索し、ファイル名のリストおよびサムネイルイメージを生成
        SearchPhotoMovieFolder(BroadcastActivity.gBroadcastActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter holds this same list object, so it must be told the list was emptied. It
        // does not exist yet while the first scan is still posted.
        FreeItemList();
        if(mPhotoMovieAdapter != null)
            mPhotoMovieAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_movie_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = view.findViewById(R.id.photomovie_progressbar);
        mRecycleGridView = view.findViewById(R.id.photomovie_recycleview);
        GridLayoutManager gridLayout = new GridLayoutManager(BroadcastActivity.gBroadcastActivity, 4);
        mRecycleGridView.setHasFixedSize(true); // RecyclerView size does not depend on the adapter contents
        mRecycleGridView.setLayoutManager(gridLayout);

        // search photo-movie folder, then generate favorite list and thumbnail images.
        SearchPhotoMovieFolder(BroadcastActivity.gBroadcastActivity);

        // Click "photo-libary" button
        mLibraryButton = view.findViewById(R.id.photomovie_library_button);
        mLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!BroadcastActivity.gBroadcasting) {
                    BroadcastActivity.gBroadcastActivity.OpenPhotoLibraryActivity();
                }
            }
        });
        mLibraryButton.setEnabled(!BroadcastActivity.gBroadcasting);

        // define swipe/moving event to exec removing item
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            // Returning false disables drag reordering; the callback allows only right swipes.
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // RemoveAtIndex deletes the file from disk before the adapter is told, using the
                // same position.
                int position = viewHolder.getAdapterPosition();
                RemoveAtIndex(position);
                mPhotoMovieAdapter.notifyItemRemoved(position);
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Only the swipe state is drawn, and super.onChildDraw is reached only from this
                // branch.
                if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    Paint paint = new Paint();

                    // If swipe to right, create solid room and show delete-icon
                    if (dX > 0) {
                        paint.setARGB(255, 255, 0,0);
                        c.drawRect((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom(), paint);
                        Bitmap deleteButton = BitmapFactory.decodeResource(BroadcastActivity.gBroadcastActivity.getResources(), R.drawable.ic_action_delete);
                        // The icon is placed at the item's left edge and (24 - dY) / 2 below its
                        // top; with dY = 0 that is 12 pixels down.
                        c.drawBitmap(deleteButton, itemView.getLeft(), itemView.getTop() + (24.0f - dY) / 2.0f, paint);
                    }
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        }).attachToRecyclerView(mRecycleGridView);    // attach to the recycler-view

    }

    private void RemoveAtIndex(int position) {
        // Deletes the file on disk and releases the item before taking it out of the list.
        PhotoMovieListItem item = mFileList.get(position);
        item.mFile.delete();
        item.release();
        // The released item leaves the cache too, so a later file of the same path is read anew.
        gItemCache.remove(item.mFile.getAbsolutePath());
        mFileList.remove(position); // Removing item from ArrayList
    }

    private void OnNotify_SelectedItem(PhotoMovieListItem selectedItem) {
        // Taps are ignored until SetParameter has supplied a target item.
        if(mTargetMediaItem == null)
            return;
        mIsVideo = selectedItem.isMovie;
        mSelectedMediaUri = selectedItem.mUri;

        // Hidden while the layout child is shown; OnNotify_CancelLayoutSetting makes it visible
        // again.
        mLibraryButton.setVisibility(View.INVISIBLE);

        // Create layout settings fragment
        PhotoMovieLayoutFragment fragment = new PhotoMovieLayoutFragment();
        fragment.SetOwner(this);
        // The child works on its own clone of mTargetMediaItem, so the target itself stays
        // unchanged until Done.
        fragment.SetTargetMediaItem(mIsVideo, selectedItem.mUri, mTargetMediaItem);
        FragmentManager childManager = getChildFragmentManager();
        FragmentTransaction transaction = childManager.beginTransaction();
        transaction.replace(R.id.photomovie_layout_child_fragment, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void OnNotify_CancelLayoutSetting(PhotoMovieLayoutFragment child) {
        // Removes the child directly and restores the library button; Done also ends here.
        getChildFragmentManager().beginTransaction().remove(child).commit();
        mLibraryButton.setVisibility(View.VISIBLE);
    }

    public void OnNotify_DoneLayoutSetting(PhotoMovieLayoutFragment child) {
        // Reads the layout that the child's Done button stored in its arguments.
        Bundle args = child.getArguments();
        int layout = args.getInt("layout");
        mTargetMediaItem.SetVideopictLayoutType(layout);
        // The media is assigned to the real target only now, from the URI remembered at the tap,
        // since the child changed only its clone.
        if(mIsVideo)
            mTargetMediaItem.AssignMovie(mSelectedMediaUri);
        else
            mTargetMediaItem.AssignPicture(mSelectedMediaUri);
        mTargetMediaItem.CreateThumbnailImage();
        OnNotify_CancelLayoutSetting(child);
        BroadcastActivity.gBroadcastActivity.OnNotify_DoneMediaSetting(this, mTargetMediaItem);
    }

    // milliseconds to time-text (mm:ss'cc)
    private String GetTimeTextFromMS(long timePT) {
        // Example: 61500 ms gives 61.5 s, minute 1, leaving 1.5; second 1, leaving 0.5; hundredths
        // 50, so the text is "01:01'50".
        float tm = (float)timePT / 1000.0f;
        int minute = (int)(tm / 60.0f);
        tm -= minute * 60;
        int second = (int)tm;
        tm -= second;
        int hundredths = (int)(tm * 100.0f);
        return String.format("%02d:%02d'%02d", minute, second, hundredths);
    }

    // Collect photos/movies in the "photo-movie folder" and fulfill tiles.
    private void SearchPhotoMovieFolder(Context activity) {
        // Called from both onViewCreated and onResume, so the first showing posts two scans; each
        // one clears and refills mFileList, so the result is the same. The Handler is bound to the
        // calling thread's looper.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clears the previous scan's entries but keeps the list object the adapter holds.
                FreeItemList();
                if(mFileList == null)
                    mFileList = new ArrayList<PhotoMovieListItem>();

                // セットアップ画像＆動画ファイルブラウザ
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                // search on "Photomovie folder"
                File photoMovieDir = OpeningActivity.gOpeningActivity.GetPhotomovieDir();
                // listFiles returns null when the folder is missing or unreadable, which leaves
                // the list empty.
                File[] files = photoMovieDir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        // Subdirectories are skipped; only plain files become tiles.
                        if (files[i].isFile()) {
                            String key = files[i].getAbsolutePath();
                            PhotoMovieListItem item = gItemCache.get(key);
                            // A cache miss builds a new item that starts as a non-movie, with a
                            // URI made from the file.
                            if(item == null) {
                                Uri fileUri = Uri.fromFile(files[i]);
                                Bitmap bitmap = null;
                                item = new PhotoMovieListItem();
                                item.mFile = files[i];
                                item.mUri = Uri.fromFile(files[i]);
                                item.isMovie = false;

                                // 写真サムネイル生成
                                bitmap = PictureAllocater.LoadBitmap(activity, fileUri, ThumbnailSize);

                                // 写真の取得に失敗したら(動画の可能性があるから)、動画サムネイル生成を試みる
                                if(bitmap == null) {
                                    // Files that fail to decode as pictures are tried as videos:
                                    // the stream closes right after setDataSource, and the frame
                                    // is the sync frame at or before 10 microseconds. Any failure,
                                    // including a missing duration that makes parseLong throw,
                                    // clears the bitmap and leaves isMovie false.
                                    try {
                                        FileInputStream iptStream = null;
                                        File file = new File(key);
                                        iptStream = new FileInputStream(file);
                                        try {
                                            retriever.setDataSource(iptStream.getFD());
                                        } finally {
                                            iptStream.close();
                                        }
                                        bitmap = retriever.getFrameAtTime(10, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
                                        String durationPT = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                        item.mDuration = GetTimeTextFromMS(Long.parseLong(durationPT));
                                        item.isMovie = true;
                                    } catch (Exception e) {
                                        bitmap = null;
                                    }
                                }

                                // Files that cannot be read either way get a blank transparent
                                // 200x200 bitmap, so every item has a thumbnail.
                                if (bitmap == null) {
                                    bitmap = Bitmap.createBitmap(ThumbnailSize, ThumbnailSize, Bitmap.Config.ARGB_8888);
                                }

                                // 画像サイズ調整
                                // Bitmap のサイズが thumnail-size 以下であれば、何もしない。
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                int long_size = Math.max(width, height);
                                int short_size = Math.min(width, height);
                                // Scales only when both sides exceed 200: a 4000x3000 image uses
                                // scale 0.05 and becomes 200x150, while a 1000x150 image stays as
                                // it is.
                                if (long_size > ThumbnailSize && short_size > ThumbnailSize) {
                                    float scale;
                                    scale = (float) ThumbnailSize / (float) long_size;
                                    // 横長か縦長かで、倍率を変える
                                    Bitmap newImg = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
                                    // createScaledBitmap may return the same object, and recycling
                                    // that would destroy the thumbnail, so only a new bitmap
                                    // replaces the old one.
                                    if (newImg != bitmap) {
                                        bitmap.recycle();
                                        bitmap = newImg;
                                    }
                                }
                                item.mBitmap = bitmap;

                                // Cache file, uri and bitmap to show in the tile-list.
                                gItemCache.put(key, item);
                            }
                            // Cached and newly built items alike are appended; the list is sorted
                            // by PhotoMovieListItem's own ordering after the loop.
                            mFileList.add(item);
                        }
                    }
                }
                try {
                    // One retriever serves every file in the scan and is released once at the end.
                    retriever.release();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                // Sort the items.
                Collections.sort(mFileList);

                // Adapter and view updates are posted to the main looper.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is created once over the shared list; later scans only
                        // notify it of the new contents.
                        if(mPhotoMovieAdapter == null) {
                            mPhotoMovieAdapter = new PhotoMovieRecycleViewAdapter(mFileList);
                            mRecycleGridView.setAdapter(mPhotoMovieAdapter);
                            // process at "onClick" each tile.
                            mPhotoMovieAdapter.setOnItemClickListener(new OnRecyclerClickListener() {
                                @Override
                                public void onClickListener(Object item) {
                                    PhotoMovieListItem selectedItem = (PhotoMovieListItem)item;
                                    OnNotify_SelectedItem(selectedItem);
                                }
                            });
                        }
                        mPhotoMovieAdapter.notifyDataSetChanged();
                        mProgressBar.setVisibility(View.INVISIBLE);     // Hide progress bar.
                    }
                });
            }
        });
    }

}
