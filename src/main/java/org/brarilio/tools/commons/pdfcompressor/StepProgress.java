package org.brarilio.tools.commons.pdfcompressor;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Throttled progress reporter. Each call to {@link #at} is cheap; at most once
 * per interval it formats the current step and the total with the given format
 * and delivers it to the sink. A {@code null} sink makes it inert.
 */
final class StepProgress {

  /**
   * Default spacing between reports; the four-argument constructor takes another interval.
   */
  static final long INTERVAL_NANOS = 2_000_000_000L; // 2 s

  private final Consumer<String> sink;
  private final String format;
  private final int total;
  private final long intervalNanos;
  /**
   * Starting at construction means the first report comes no earlier than one interval later, not
   * on the first call.
   */
  private long last = System.nanoTime();

  StepProgress(Consumer<String> sink, String format, int total) {
    this(sink, format, total, INTERVAL_NANOS);
  }

  StepProgress(Consumer<String> sink, String format, int total, long intervalNanos) {
    this.sink = sink;
    this.format = format;
    this.total = total;
    this.intervalNanos = intervalNanos;
  }

  void at(int current) {
    if (sink == null) {
      return;
    }
    long now = System.nanoTime();
    // Subtracting the two readings, rather than comparing them, keeps the check correct if
    // nanoTime wraps.
    if (now - last >= intervalNanos) {
      last = now;
      // The format receives current then total, formatted with the root locale so numbers do not
      // depend on the default locale.
      sink.accept(String.format(Locale.ROOT, format, current, total));
    }
  }
}
