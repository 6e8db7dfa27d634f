/*
 * Robolectric tests of the Dashboard_000 activity, run in native graphics mode so that real
 * bitmaps are decoded and drawn. Before each test, TextureSizeHelper's static limits are reset to
 * 0, because static fields keep values between tests, and a size measured by an earlier draw would
 * change how the background is scaled. The tests check the title and the first dashboard button,
 * the scaling of the background, item clicks, and the share and about menu items. One test also
 * saves a rendering of the whole screen as a PNG.
 */
package com.li.rai2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {

    @Before
    public void textureSizeUnknown() {
        TextureSizeHelper.maxTextureWidth = 0;
        TextureSizeHelper.maxTextureHeight = 0;
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the layout and the menu exist
     * when the test reads them.
     */
    private static Dashboard_000 launch() {
        return Robolectric.buildActivity(Dashboard_000.class).setup().get();
    }

    /** The start: opens the dashboard as the launcher would and saves the screen as a PNG. */
    @Test
    public void opensDashboardAndSavesScreen() throws Exception {
        Dashboard_000 activity = launch();

        assertEquals("rai2017", activity.getSupportActionBar().getTitle());
        ViewGroup dashboard = (ViewGroup) activity.findViewById(R.id.dashboard_layout);
        assertEquals("rai2017", ((Button) dashboard.getChildAt(0)).getText().toString());
        Bitmap background = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.background_image))
                .getDrawable()).getBitmap();
        // Unscaled because the limits are 0; the next test scales this 120-pixel width to fit a
        // 60x60 limit.
        assertEquals(120, background.getWidth());
        assertEquals(0xFF2B4A6F, background.getPixel(10, 10));

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the whole decor view on a canvas is what sets the texture limits checked below.
        decor.draw(new Canvas(screen));
        // The first drawing measured the largest texture for the next loads.
        assertTrue(TextureSizeHelper.maxTextureWidth > 0 && TextureSizeHelper.maxTextureHeight > 0);
        // Written under target/, relative to the working directory, and the absolute path is
        // printed so the image can be found.
        File png = new File("target/dashboard_000.png");
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Dashboard_000 as shown: " + png.getAbsolutePath());
    }

    @Test
    public void backgroundImageIsScaledToFitTheMaximumTexture() {
        // With a 60x60 limit on the 120x80 image, halving would give a height of 40, below 60, so
        // sampling stays at 1 and the exact scale of 0.5 gives 60x40.
        TextureSizeHelper.maxTextureWidth = 60;
        TextureSizeHelper.maxTextureHeight = 60;

        Dashboard_000 activity = launch();

        Bitmap background = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.background_image))
                .getDrawable()).getBitmap();
        assertEquals(60, background.getWidth());
        assertEquals(40, background.getHeight());
    }

    @Test
    public void tappingAnItemStartsItsActivityWithItsLabel() {
        Dashboard_000 activity = launch();
        ViewGroup dashboard = (ViewGroup) activity.findViewById(R.id.dashboard_layout);

        // Clicking the first button starts Dashboard_000 again, with the button's label as
        // EXTRA_TITLE.
        dashboard.getChildAt(0).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), started.getComponent().getClassName());
        assertEquals("rai2017", started.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void shareItemHoldsTheShareIntentAndTheDefaultMenuFollows() throws Exception {
        Dashboard_000 activity = launch();
        // The menu is read by reflection from the mMenu field of the activity's mSherlock
        // delegate.
        Menu menu = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mSherlock"), "mMenu");

        assertEquals(R.id.share, menu.getItem(0).getItemId());
        assertEquals(R.id.about, menu.getItem(1).getItemId());
        // The share item's provider names its history file, and ActivityChooserModel.get for that
        // file returns the model that holds the intent the item shares.
        ShareActionProvider provider = (ShareActionProvider) menu.getItem(0).getActionProvider();
        String historyFile = ReflectionHelpers.getField(provider, "mShareHistoryFileName");
        assertEquals("share_history.xml", historyFile);
        Object model = ReflectionHelpers.callStaticMethod(
                Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, historyFile));
        Intent shared = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // This matches ShareIntentFactory: ACTION_SEND with the app's name as the text.
        assertEquals("rai2017", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutItemShowsDialogZero() {
        Dashboard_000 activity = launch();

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.about));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("About", shadowOf(dialog).getTitle().toString());
    }
}
