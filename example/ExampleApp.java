// The README's example: an app's use of the SDK, run under Robolectric (the Android host here) with
//   mvn -q test -Dtest=ExampleApp
// It prints each log line as it is written: what reached the statistics stand-in (HiidoSDK) and the
// SDK's own log. It checks nothing and is left out of the test run.
import android.util.Log;

import com.yy.mobile.perf.PerfSdk;
import com.yy.mobile.perf.log.LogConfig;
import com.yy.mobile.perf.loggable.model.LogRecord;
import com.yy.mobile.perf.qos.QosManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // Prints each android.util.Log line to stdout as it is written, so the run shows both the
        // statistics lines and the SDK's own log.
        ShadowLog.stream = System.out;
        // Robolectric's pid is 0: the thread collector reads /proc/<pid>/task of this JVM instead.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());

        PerfSdk sdk = PerfSdk.getInstance();
        // With Log.DEBUG, PerfLog also writes debug lines. Without a LogConfig, only Log.INFO and
        // above would appear.
        sdk.init(RuntimeEnvironment.getApplication(), "demo-app", "official", new LogConfig(Log.DEBUG));

        int taskId = sdk.startTask(1, "/api/login");
        Thread.sleep(120);
        sdk.endTaskByIdWithCode(0, taskId, "200");

        QosManager.getInstance().reportIm(200, "/im/send", 35, "0");

        HashMap<String, String> config = new HashMap<String, String>();
        // The thread count that the threads collector takes as an overflow.
        config.put("overflownum", "500");
        sdk.getCollector().start(config);
        sdk.getCollector().collect();

        sdk.addLogRecord(new LogRecord("login", "user signed in"));
        // Writes the pending record now rather than after the five second delay.
        sdk.flush();

        Thread.sleep(1000); // lets the report thread and the pool finish before the JVM ends
    }
}
