/*
 * Launches the launcher Activity and checks what Start.screen renders: buttons in brackets and
 * status lines indented by two spaces. It then destroys the Activity and checks that it leaves no
 * registered receivers behind and that the update button can no longer start work.
 */
package jp.alderel.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;

import jp.alderel.kiosk.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launcherShowsTheButtonsAndClosingClosesBothHelpers() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller = Start.launch(new File("target/update.apk"));
    Activity activity = controller.get();
    // Each empty status line renders as two spaces.
    assertEquals("[プリンターを確認]\n[テスト印刷]\n  \n[アプリを更新]\n  \n", Start.screen(activity));
    assertEquals("0.2.3", context.getPackageManager().getPackageInfo("jp.alderel.kiosk", 0).versionName);

    controller.pause().stop().destroy();
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    // RejectedExecutionException is what an executor throws once it has been shut down, so the
    // helper has to be closed by onDestroy.
    assertThrows(RejectedExecutionException.class, () -> activity.findViewById(R.id.update).performClick());
  }
}
