package com.syratec.migration.service;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Runs migration handlers on a shared pool of non-daemon worker threads.
 */
@Service
public class WorkerService {
  private static final Logger LOGGER = LoggerFactory.getLogger(WorkerService.class);
  private static final int CORE_POOL_SIZE = 2;
  private static final int MAX_POOL_SIZE = 50;
  private ThreadPoolExecutor workers = null;

  /**
   * Initialize the worker queue
   */
  @PostConstruct
  public void init() {
    // The queue has no bound, so jobs wait for one of the two core threads rather than new threads
    // being started up to the maximum. Idle threads above the core size exit after 500 ms.
    this.workers = new ThreadPoolExecutor(CORE_POOL_SIZE /*core size*/,
        MAX_POOL_SIZE /*max size*/,
        500 /*idle timeout*/, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>(), new DefaultThreadFactory());

    // Jobs rejected while the pool is running are put back on the queue. After shutdown they are
    // dropped without an error to the caller.
    this.workers.setRejectedExecutionHandler(new RejectedExecutionHandler() {
      @Override
      public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        try {
          // Requeue rejected jobs unless the pool is shut down
          if (!workers.isShutdown()) {
            workers.getQueue().put(runnable);
          }
        } catch (InterruptedException ie) {
          LOGGER.error("InterruptedException", ie);
          Thread.currentThread().interrupt();
        }
      }
    });
  }

  /**
   * Shut the workers down when the service stops: queued jobs still run, then the threads end
   */
  @PreDestroy
  public void shutdown() {
    workers.shutdown();
  }

  /**
   * Queue the runnable in the worker queue
   * @param job Job to be processed by available worker
   * @return Future future job based on the worker
   */
  public Future<Void> run(final Runnable job) {
    // Submit the job to be run by a worker, with no result value
    return workers.submit(job, null);
  }

  // Apply default naming to worker thread factory
  private class DefaultThreadFactory implements ThreadFactory {
    private final ThreadGroup threadGroup;
    /**
     * The counter is atomic, so threads created concurrently still get distinct numbers starting
     * at 1.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    DefaultThreadFactory() {
      SecurityManager securityManager = System.getSecurityManager();
      threadGroup = securityManager != null ? securityManager.getThreadGroup() : Thread
          .currentThread().getThreadGroup();
    }

    // Create new thread and ensure name is unique
    public Thread newThread(Runnable runnable) {
      // Produces names such as "Worker 1" and "Worker 2".
      Thread thread = new Thread(threadGroup, runnable, "Worker " + this.threadNumber.getAndIncrement(), 0L);
      // Non-daemon, so the JVM does not exit while a worker thread is alive. A stack size of 0
      // uses the platform default.
      thread.setDaemon(false);
      if (thread.getPriority() != Thread.NORM_PRIORITY) {
        thread.setPriority(Thread.NORM_PRIORITY);
      }
      return thread;
    }
  }
}
