/*
 * Runs under Robolectric as a command-line example. For each URL in the urls property it starts a
 * DownloadTask, prints every message the handler gets, and after a closing message prints the
 * saved file and its size. Downloads run one after another because each loop iteration waits for
 * its own task.
 */
package app.download;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.event.EventCodes;

/**
 * The README's example: downloads each URL as an app would and prints every message it gets.
 * mvn -q test -Dtest=DownloadExample -Durls=URL[,URL...]
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void download() throws Exception {
        EventCodes.appContext = RuntimeEnvironment.getApplication();
        // Without -Durls the split gives one empty string, so one download is tried with an empty
        // URL.
        for (String url : System.getProperty("urls", "").split(",")) {
            DownloadEntry entry = DownloadEntry.builder().setDownloadUrl(url).build();
            // A one-element array lets the anonymous handler store the last code, which a plain
            // local could not allow.
            int[] last = {0};
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    DownloadEntry item = (DownloadEntry) msg.obj;
                    System.out.println(url + ": what " + msg.what + ", status " + item.status + ", " + item);
                    last[0] = msg.what;
                }
            };
            new DownloadTask(EventCodes.appContext, entry, handler).start();
            // There is no timeout, so the loop ends only on code 4, 9 or 5, and the main looper is
            // idled so queued messages get delivered.
            while (last[0] != 4 && last[0] != 9 && last[0] != 5) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            File file = new File(entry.resolveAbsFilePath());
            System.out.println(url + ": " + file + ", " + file.length() + " bytes");
        }
    }
}
