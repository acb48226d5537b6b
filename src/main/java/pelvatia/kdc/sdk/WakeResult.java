package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Timing of a wake-up test: when it started, when each wake-up was sent and when each
 * acknowledgement came back, in milliseconds of System.currentTimeMillis(). Empty when the test
 * could not run.
 */
public class WakeResult
{
    private long startTimestamp;

    private final List<Long> tryTimestamps = Collections.synchronizedList(new ArrayList<Long>());

    private final List<Long> ackTimestamps = Collections.synchronizedList(new ArrayList<Long>());

    WakeResult()
    {

    }

    void start()
    {
        startTimestamp = System.currentTimeMillis();
    }

    void addTryTimestamp()
    {
        tryTimestamps.add(System.currentTimeMillis());
    }

    void addAckTimestamp()
    {
        ackTimestamps.add(System.currentTimeMillis());
    }

    public long GetStartTimestamp()
    {
        return startTimestamp;
    }

    public List<Long> GetTryTimestamps()
    {
        return new ArrayList<>(tryTimestamps);
    }

    public List<Long> GetAckTimestamps()
    {
        return new ArrayList<>(ackTimestamps);
    }
}
