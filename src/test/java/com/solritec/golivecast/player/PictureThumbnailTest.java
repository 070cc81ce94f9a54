/*
 * Checks that a picture item made from a 400×300 PNG gets a thumbnail of 200×150 after
 * CreateThumbnailImage, which is half the size and keeps the 4:3 shape.
 */
package com.solritec.golivecast.player;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;

import com.solritec.golivecast.datas.GoLiveMediaItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PictureThumbnailTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void pictureItemGetsFittedThumbnail() throws Exception {
        File png = mFolder.newFile("photo.png");
        // ImageIO writes a real PNG into the temporary folder, so the item decodes an actual file
        // through its file Uri; JUnit deletes the folder after the test.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        GoLiveMediaItem item = new GoLiveMediaItem();
        item.AssignPicture(Uri.fromFile(png));

        item.CreateThumbnailImage();

        Bitmap thumb = item.GetThumbnailImage();
        // The expected sizes are half of 400 and 300, so both sides are scaled by the same factor.
        assertEquals(200, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
    }
}
