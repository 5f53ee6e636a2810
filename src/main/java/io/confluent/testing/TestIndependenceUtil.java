package io.confluent.testing;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique names and numbers, so that tests sharing servers do not collide. */
public class TestIndependenceUtil {
  private static final AtomicInteger COUNTER =
      new AtomicInteger((int) (System.currentTimeMillis() % 1_000_000));

  public static String uniquify(String name) {
    return name + "-" + getUniqueInteger();
  }

  public static int getUniqueInteger() {
    return COUNTER.incrementAndGet();
  }
}
