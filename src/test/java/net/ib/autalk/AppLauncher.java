package net.ib.autalk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import net.ib.autalk.ui.MainActivity;
import net.ib.autalk.ui.channel.GuideFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * The host's part, not a test: starts the stand-in server, launches the launcher activity as the
 * home screen would and saves a screenshot of what it shows to target/screenshot.png. On a first
 * run that is the guide: it is saved as target/screenshot-guide.png, then closed from its last
 * page as a user would, and the login screen behind it is the one saved. Run with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StubServer.start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppHost.settle(2000);
        GuideFragment guide = AppHost.fragment(activity, GuideFragment.class);
        if (guide != null) {
            save(activity, "target/screenshot-guide.png");
            ((ViewPager) guide.getView().findViewById(R.id.pager)).setCurrentItem(2, false);
            guide.getView().findViewById(R.id.close_btn).performClick();
            AppHost.settle(2000);
        }
        save(activity, "target/screenshot.png");
        StubServer.stop();
    }

    private static void save(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog is a window of its own, drawn over the screen's middle as the device shows it.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                View dialog = ((DialogFragment) f).getDialog().getWindow().getDecorView();
                canvas.save();
                canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
                dialog.draw(canvas);
                canvas.restore();
            }
        }
        File file = new File(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
