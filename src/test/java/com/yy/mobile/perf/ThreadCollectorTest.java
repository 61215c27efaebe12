/*
 * Runs the thread collector through PerfSdk's PerfCollector and reads its log lines. With a low
 * limit it expects an overflow line at start, then result and data maps with consistent counts.
 * After a restart with a high limit it expects a result and no overflow. The count method pulls
 * one integer out of a state map's toString.
 */
package com.yy.mobile.perf;

import com.yy.mobile.perf.collect.PerfCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThreadCollectorTest {

    private static int count(String line, String key) {
        // The "{" or space before the key stops "num" from matching inside "dnum" or "nnum". For
        // example, in "{dnum=3, num=40}" it finds 40, not 3. The value may be negative.
        Matcher matcher = Pattern.compile("[{ ]" + key + "=(-?\\d+)").matcher(line);
        assertTrue(key + " in " + line, matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    public void collectsThreadCountsAndOverflow() throws Exception {
        // Robolectric's pid is 0: point /proc/<pid>/task at this JVM.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        PerfSdk.getInstance().init(RuntimeEnvironment.getApplication(), "app", "channel");
        PerfCollector collector = PerfSdk.getInstance().getCollector();
        HashMap<String, String> config = new HashMap<String, String>();
        // The limit is one thread, which this JVM's thread count exceeds, so an overflow line is
        // expected as soon as the collector starts.
        config.put("overflownum", "1");
        collector.start(config);

        String overflow = Logs.await("PerfCollector", "overflow appId=app channel=channel name=threads");
        // The overflow state is expected to list thread names with counts, one per line, such as
        // the JVM's single Finalizer thread.
        assertTrue(overflow, overflow.contains("Finalizer:1\n"));
        assertTrue(overflow, count(overflow, "num") > 1);

        collector.collect();
        String result = Logs.await("PerfCollector", "result appId=app channel=channel name=threads");
        int num = count(result, "num");
        // The counts must add up: nnum equals num minus dnum, so num=40 and dnum=12 give nnum=28.
        assertEquals(num - count(result, "dnum"), count(result, "nnum"));
        // The numa, dnuma and nnuma keys must be present; their values are not checked.
        count(result, "numa");
        count(result, "dnuma");
        count(result, "nnuma");

        collector.report();
        String data = Logs.await("PerfCollector", "data appId=app channel=channel name=threads");
        assertEquals(count(data, "num") - count(data, "dnum"), count(data, "nnum"));

        // Above the live count, a new start reports no overflow before its result.
        collector.stop();
        // A limit of 100000 is far above the live thread count, so the restart is expected to
        // produce no overflow line.
        config.put("overflownum", "100000");
        collector.start(config);
        collector.collect();
        // Waits for a fourth line. After the overflow, result and data lines from the first start,
        // it must be the new result, not an overflow.
        for (int i = 0; i < 100 && Logs.messages("PerfCollector").size() < 4; i++) {
            Thread.sleep(50);
        }
        assertTrue(Logs.messages("PerfCollector").get(3).startsWith("result "));
    }
}
