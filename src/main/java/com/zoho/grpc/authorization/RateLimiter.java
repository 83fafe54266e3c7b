/*
 * Sliding-window rate limiter: it keeps the timestamps of accepted requests and admits a new one
 * only while fewer than the limit fall inside the window.
 */
package com.zoho.grpc.authorization;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

/**
 * <h3> RateLimiter </h3>
 * This is a class that used to rate limit the gRPC path.
 *
 */
public class RateLimiter {

  private final int limit;
  private final long windowSizeInMillis;
  private final Deque<Long> requestQueue;
  
  public RateLimiter(int limit, long windowSizeInMins) {
    this.limit = limit;
    this.windowSizeInMillis = TimeUnit.MINUTES.toMillis(windowSizeInMins);
    this.requestQueue = new ArrayDeque<>();
  }
  
  /**
   * Synchronized because one instance is shared by concurrent calls. Example: with limit 3 and a
   * one-minute window, calls at 0s, 10s and 20s pass, a call at 30s fails, and a call at 60s
   * passes once the 0s entry expires; rejected calls are not recorded.
   */
  public synchronized boolean allowRequest() {
    long currentTime = System.currentTimeMillis();
    while (!requestQueue.isEmpty() && currentTime - requestQueue.peek() >= windowSizeInMillis) {
        requestQueue.removeFirst();
    }
    if (requestQueue.size() < limit) {
        requestQueue.addLast(currentTime);
        return true;
    }
    return false;
    
  }
}
