/*
 * Builds list rows that pair a text label with a small picture taken from an app resource. getView
 * reuses or inflates the row layout, fills in the text, and decodes the item's resource as an
 * image. If that fails, it reads a frame from the same resource as a video. The picture is then
 * shrunk so its longer side is at most 70 pixels.
 */
package com.solritec.golivecast.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solritec.golivecast.R;
import com.solritec.golivecast.listitem.TitleImageListItem;

import java.io.IOException;
import java.util.List;

/**
 * <p>映像とテキストを左右に配置したリスト表示アダプタクラスです。</P>
 */
public class TitleImageArrayAdapter extends ArrayAdapter<TitleImageListItem>{
    private LayoutInflater inflater;
    private int resourceId;
    private List<TitleImageListItem> items;

    public TitleImageArrayAdapter(Context context, int resource, List<TitleImageListItem> objects) {
        super(context, resource, objects);
        resourceId = resource;
        items = objects;
        // Fetched once so getView can inflate rows without looking up the service on each call.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView（使いまわされている可能性のあるView）がnullの場合
        if (convertView == null) {
            //Resourceから新規でViewを作成する
            convertView = inflater.inflate(resourceId, null);
        }

        // 現在表示しているItemの情報を取得
        TitleImageListItem item = items.get(position);

        Context context = this.getContext();

        // Titleのテキストをセット
        TextView itemText = convertView.findViewById(R.id.item_text);
        itemText.setText(item.getText());

        // ImageViewを取得
        ImageView itemImageView = convertView.findViewById(R.id.item_image);

        // ImageViewにImageをセット
        Resources res = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, item.getImageId());
        if (bitmap == null) {
            // 画像としてデコードできない場合は動画リソースとしてフレームを取得する
            Uri video_uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + item.getImageId());
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context.getApplicationContext(), video_uri);
            // The time is in microseconds; OPTION_PREVIOUS_SYNC returns the sync frame at or just
            // before 10 microseconds.
            bitmap = mediaMetadataRetriever.getFrameAtTime(10, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
            try {
                // release frees the retriever; it is wrapped in try because it is declared to
                // throw IOException.
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int largest = Math.max(width, height);
        if (largest > 70) {
            // Keeps the aspect ratio: 140x100 gives ratio 0.5 and a 70x50 bitmap, while 60x40 is
            // left unscaled.
            float ratio = (float)70 / (float)largest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(width * ratio), Math.round(height * ratio), true);
            // The full-size bitmap is no longer needed once the scaled copy exists.
            bitmap.recycle();
            bitmap = scaled;
        }
        itemImageView.setImageBitmap(bitmap);

        // 生成したViewを返す
        return convertView;
    }
}
