package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.Test;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches MainActivity under Robolectric, its host, with the server of
 * stubs/ on loopback, then serves the commands read from standard input. With the environment
 * variable VIEW set, another app launches it with a VIEW intent for that URI.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String view = System.getenv("VIEW");
        Host.launch(System.out, view == null ? null : new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(view))).serve(System.in);
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
