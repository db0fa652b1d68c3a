/*
 * Measures each profile's delay, and optionally its download rate, by starting the tunnel with
 * that profile's config, probing through the local SOCKS port and stopping the tunnel before the
 * next profile. test admits one run at a time through the ACTIVE flag and must also acquire
 * CoreRuntime.LEASE. It stores each Quality in the shared RESULTS map and on the profile, and
 * returns the profile with the lowest score. measure turns successful probe delays into a Quality
 * and may add a timed download. Another thread can set the static cancelled flag, which is checked
 * between steps, to end a run early.
 */
package ir.brironex.android.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import tunnel.Tunnel;

/** Measures delay through the local proxy and, optionally, download speed. */
public final class QualityTester {
  /**
   * Called after each measured or skipped row with the running count and rows.size(). Rows left
   * over when the loop breaks are never reported.
   */
  public interface Progress { void changed(int done, int total, Profile profile); }

  public static final String TEST_URL = "https://www.gstatic.com/generate_204";
  private static final int ATTEMPTS = 3;
  public static final AtomicBoolean ACTIVE = new AtomicBoolean();
  public static final Map<String, Quality> RESULTS = new ConcurrentHashMap<>();
  /**
   * Volatile so a flag set on another thread is seen here; each test call resets it.
   */
  public static volatile boolean cancelled;

  /** Tests every row in turn through a single local tunnel. */
  public static Profile test(
      Context context,
      List<Profile> rows,
      boolean speed,
      Progress progress
  ) throws Exception {
    // This throw comes before the try, so a rejected second caller leaves ACTIVE set for the run
    // already in progress.
    if (!ACTIVE.compareAndSet(false, true)) throw new IOException("BUSY");
    boolean leased = false;
    try {
      // leased records whether a permit is owed back, so the finally never releases a permit it
      // did not get.
      leased = CoreRuntime.LEASE.tryAcquire();
      if (!leased) throw new IOException("BUSY");
      cancelled = false;
      CoreRuntime.initialize(context);
      Store store = Store.get(context);
      Profile best = null;
      double bestScore = Double.MAX_VALUE;
      int done = 0;
      for (Profile item : rows) {
        // With speed on, the loop stops after three counted rows, external ones included, so 10
        // rows give at most 3 handled.
        if ((speed && done >= 3) || cancelled ||
            Thread.currentThread().isInterrupted()) break;
        // External profiles are not measured but still count as done.
        if (item.external()) {
          progress.changed(++done, rows.size(), item);
          continue;
        }
        Quality quality;
        try {
          // Any failure while starting or probing records an empty sample set marked UNREACHABLE
          // instead of aborting the whole run.
          Tunnel.start(ConfigBuilder.build(item, store.prefs).toString());
          Proxy proxy = new Proxy(
              Proxy.Type.SOCKS,
              new InetSocketAddress("127.0.0.1", store.prefs.getInt("socksPort", ConfigBuilder.SOCKS_PORT))
          );
          quality = measure(proxy, speed);
        } catch (Throwable failure) {
          quality = Quality.samples(Collections.emptyList(), ATTEMPTS);
          quality.error = "UNREACHABLE";
        } finally {
          // Stopping in finally brings the tunnel down before the next row starts it with another
          // config.
          Tunnel.stop();
        }
        // A row finished after cancellation is dropped: it is not stored, scored or reported.
        if (cancelled) break;
        RESULTS.put(item.id, quality);
        item.latency = quality.latency;
        double score = quality.score(speed);
        // Strictly lower wins, so ties keep the earlier row. best stays null when no row was
        // measured.
        if (score < bestScore) {
          bestScore = score;
          best = item;
        }
        progress.changed(++done, rows.size(), item);
      }
      return best;
    } finally {
      if (leased) CoreRuntime.LEASE.release();
      ACTIVE.set(false);
    }
  }

  public static Quality measure(Proxy proxy, boolean speed) throws IOException {
    List<Integer> delays = new ArrayList<>();
    for (int index = 0; index < ATTEMPTS && !cancelled; index++) {
      long started = System.nanoTime();
      // Appending the start time gives each probe a distinct URL. The timer starts before the
      // connection opens, so setup time counts toward the delay.
      HttpURLConnection connection = open(
          TEST_URL + "?brironex=" + started,
          proxy,
          4500
      );
      try {
        if (connection.getResponseCode() == 204) {
          // Only a 204 counts. The delay is whole milliseconds and at least 1, so 0.4 ms is stored
          // as 1.
          delays.add(Math.max(1, (int) ((System.nanoTime() - started) / 1_000_000L)));
        }
      } catch (IOException ignored) {
        // The next attempt still completes the sample set.
      } finally {
        connection.disconnect();
      }
    }
    // ATTEMPTS is passed as the expected count even when cancellation ended the loop early.
    Quality quality = Quality.samples(delays, ATTEMPTS);
    // The download runs only when the Quality built from the probes reports a positive latency.
    if (speed && quality.latency > 0 && !cancelled) {
      HttpURLConnection connection = open(
          "https://speed.cloudflare.com/__down?bytes=1048576",
          proxy,
          8_000
      );
      try {
        long bytes = 0;
        long speedStart = 0;
        if (connection.getResponseCode() == 200) {
          // The timer starts after the headers arrive, so connection setup is left out of the
          // rate.
          speedStart = System.nanoTime();
          byte[] buffer = new byte[16_384];
          try (InputStream input = connection.getInputStream()) {
            while (bytes < 1_048_576) {
              // Each read asks for no more than the bytes still missing, which caps the total at
              // exactly 1,048,576.
              int read = input.read(buffer, 0, (int) Math.min(buffer.length, 1_048_576 - bytes));
              if (read <= 0 || cancelled) break;
              bytes += read;
              if (System.nanoTime() - speedStart > 8_000_000_000L) break;
            }
          }
        }
        // At least 64 KiB is required. For example, 1,048,576 bytes in 2 s gives 8,388,608 bits /
        // 2 / 1e6 ≈ 4.19 Mbps.
        if (bytes >= 65_536 && speedStart > 0) {
          double seconds = (System.nanoTime() - speedStart) / 1_000_000_000.0;
          quality.mbps = bytes * 8.0 / seconds / 1_000_000.0;
        }
      } catch (IOException ignored) {
        // The delay samples are kept when the speed download fails.
      } finally {
        connection.disconnect();
      }
    }
    return quality;
  }

  /**
   * Redirects are not followed, so a redirect response never counts as a 204 or 200.
   */
  private static HttpURLConnection open(String address, Proxy proxy, int timeout) throws IOException {
    HttpURLConnection connection =
        (HttpURLConnection) new URL(address).openConnection(proxy);
    connection.setConnectTimeout(timeout);
    connection.setReadTimeout(timeout);
    connection.setUseCaches(false);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Connection", "close");
    return connection;
  }
}
