/*
 * Summarizes ping samples for a server and scores the result, with lower latency, jitter and loss
 * giving a lower score; a result over ten minutes old scores Double.MAX_VALUE.
 */
package ir.brironex.android.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Quality {
    public int latency=-1, jitter=0, loss=0; public double mbps=0; public long measuredAt=0; public String error="";
    public boolean valid(){return latency>0&&measuredAt>0&&System.currentTimeMillis()-measuredAt<600_000;}
    /**
     * Example: samples 30,10,20 from 4 attempts give loss 25, latency 20 (the middle sorted value)
     * and jitter 20 (max minus min).
     */
    public static Quality samples(List<Integer> values,int attempts){Quality q=new Quality();q.measuredAt=System.currentTimeMillis();q.loss=attempts==0?100:Math.round((attempts-values.size())*100f/attempts);if(values.isEmpty())return q;List<Integer> sorted=new ArrayList<>(values);Collections.sort(sorted);q.latency=sorted.get(sorted.size()/2);q.jitter=sorted.get(sorted.size()-1)-sorted.get(0);return q;}
    public double score(boolean throughput){if(!valid())return Double.MAX_VALUE;double base=throughput?(mbps>0?10000/(mbps+.1):10_000_000):latency;return base+jitter*.5+loss*50;}
}
