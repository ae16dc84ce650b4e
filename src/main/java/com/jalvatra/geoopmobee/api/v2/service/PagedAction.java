/*
 * Runs a request that may span several pages: page 1 first, then pages 2 through pageCount, each
 * wrapped in a BatchCallable and run on a short-lived thread pool that is shut down after each
 * batch. start() runs the work either on a new thread or on the caller's thread. The private
 * start(...) then checks that every page succeeded and may retry with the previous results, so
 * pages that already succeeded are reused. When the attempt is final, it marks the action
 * finished, may show a notification, and hands all page results to listeners as one
 * PagedActionResult. executorService and thread are shared with interrupt(), stop() and the
 * shutdown helpers, so a running batch can be cancelled from another thread.
 */
package com.jalvatra.geoopmobee.api.v2.service;

import android.os.Looper;
import android.text.TextUtils;

import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.notifications.GopNotificationManager;
import com.jalvatra.geoopmobee.utils.InfoNotificationUtils;
import com.jalvatra.geoopmobee.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.util.Ln;

public abstract class PagedAction extends BaseAction {

    /**
     * A failed run is retried only while numOfRetries is below this limit; with 0, the first
     * failure finishes the action at once.
     */
    public static final int MAX_NUM_RETRIES_FOR_NETWORK_REQUESTS = 0;
    /**
     * Minutes each shutdown helper waits for the pool's threads to end before giving up.
     */
    public static final int EXECUTOR_SERVICE_TIMEOUT_IN_MINUTES = 3;

    /**
     * Caps the pool size, so with 1 the pages of a batch run one after another on a single worker.
     */
    private static final int MAX_NUM_PARALLEL_PAGE_REQUESTS = 1;

    /**
     * Fetches one page for the executor; holding the previous result lets a retry skip pages
     * already fetched.
     */
    public class BatchCallable implements Callable<ActionPageResult> {

        private final int page;

        private final ActionPageResult previousActionPageResult;

        public BatchCallable(int page, ActionPageResult previousActionPageResult) {
            this.page = page;
            this.previousActionPageResult = previousActionPageResult;
        }

        @Override
        public ActionPageResult call() throws Exception {
            try {
                // A page that succeeded on an earlier attempt is returned as is, so a retry only
                // requests pages that failed or are missing.
                if (previousActionPageResult instanceof ActionPageResultSuccess) {
                    return previousActionPageResult;
                }

                return execute(page);

            } catch (Exception e) {
                // Any exception from execute becomes a failure result, so the future completes
                // normally and the page still gets an entry.
                GeoopApplication.getBugTraker().logAndSendError(e);
                return new ActionPageResultFailure("An unexpected error occurred while performing request." + e.getMessage());
            }
        }
    }

    /**
     * Hands an action to ServiceManager.stack from an executor thread; any throwable is only
     * logged and the result is always true.
     */
    public class BackgroundActionCallable implements Callable<Boolean> {

        private final PagedAction pagedAction;

        public BackgroundActionCallable(PagedAction pagedAction) {
            this.pagedAction = pagedAction;
        }

        @Override
        public Boolean call() {
            try {
                ServiceManager.stack(pagedAction);
            } catch (Throwable e) {
                Ln.e("Background Service Thread: " + pagedAction.getClass().getSimpleName() + ", Exception: " + e.toString());
            }

            return true;
        }
    }

    /**
     * Number of pages to request; tasks for pages 2 and up are built only when this is above 1.
     */
    public int pageCount = 1;
    /**
     * Counts retries across the recursive calls of the private start.
     */
    private AtomicInteger numOfRetries = new AtomicInteger(0);
    /**
     * Replaced by a fresh pool for each batch, so interrupt or stop act on the batch currently
     * running.
     */
    private ExecutorService executorService;
    private ArrayList<PagedAction> dependencies;
    /**
     * Thread doing the work, kept so interrupt can reach it.
     */
    private Thread thread;

    public PagedAction() {
    }

    /**
     * True only if the first page succeeded and every later result did too; a null list counts as
     * success, e.g. pageCount 1 with page 1 successful gives true.
     */
    private boolean checkIfAllSuccessful(ActionPageResult actionPageResult, ArrayList<ActionPageResult> actionPageResults) {
        // check one
        if (actionPageResult instanceof ActionPageResultSuccess) {
            // check two
            if (actionPageResults != null) {
                for (ActionPageResult result : actionPageResults) {
                    if (!(result instanceof ActionPageResultSuccess)) {
                        return false;
                    }
                }
                return true;
            }
            return true;
        }
        return false;
    }

    private ArrayList<ActionPageResult> executeBatchTasksWithMaximumPoolSize(ArrayList<Callable<ActionPageResult>> tasks) throws InterruptedException {
        ArrayList<ActionPageResult> actionPageResults = new ArrayList<>();

        if (tasks != null) {
            // With the cap of 1, three tasks still yield a one-thread pool; an empty task list
            // creates no pool and returns an empty list.
            int numPageRequests = Math.min(tasks.size(), MAX_NUM_PARALLEL_PAGE_REQUESTS);
            if (numPageRequests > 0) {
                executorService = Executors.newFixedThreadPool(numPageRequests);
                // invokeAll blocks until every task is done and returns the futures in task order,
                // so results line up with pages.
                List<Future<ActionPageResult>> futureTasks = executorService.invokeAll(tasks);
                // All tasks have finished here, so this shutdown normally returns right away and
                // frees the pool thread.
                shutdownAndAwaitTermination();

                for (Future<ActionPageResult> task : futureTasks) {
                    try {
                        actionPageResults.add(task.get());
                    } catch (ExecutionException e) {
                        // A failed future is logged and gets no entry, so later results move up
                        // one place.
                        Ln.e(e);
                    }
                }
            }
        }

        return actionPageResults;
    }

    /**
     * Returns the given result if it already succeeded; otherwise fetches page 1 and returns its
     * result, or the given result if the batch yields nothing or throws.
     */
    private ActionPageResult executeFirstActionCall(ActionPageResult actionPageResult) {
        // page 1
        if (!(actionPageResult instanceof ActionPageResultSuccess)) {
            ArrayList<Callable<ActionPageResult>> tasks = new ArrayList<>(1);
            tasks.add(new BatchCallable(1, null));
            try {
                // do a page size of one of one then decide what to do if there is a failure or a success
                ArrayList<ActionPageResult> results = executeBatchTasksWithMaximumPoolSize(tasks);
                if (results != null && results.size() > 0) {
                    actionPageResult = results.get(0);
                }
            } catch (Exception e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }
        }

        return actionPageResult;
    }

    /**
     * Builds tasks for pages 2..pageCount and returns their results in page order, or null if the
     * batch throws.
     */
    private ArrayList<ActionPageResult> executeRemainingServiceCalls(ArrayList<ActionPageResult> actionPageResults) {
        ArrayList<Callable<ActionPageResult>> tasks = new ArrayList<>();

        if (pageCount > 1) {
            for (int i = 2; i <= pageCount; i++) {
                if (actionPageResults == null) {
                    tasks.add(new BatchCallable(i, null));
                } else {
                    // Page i matches index i - 2 of the previous results, e.g. page 2 reads index
                    // 0; the list needs one entry per page from 2 upward.
                    tasks.add(new BatchCallable(i, actionPageResults.get(i - 2)));
                }
            }
        }

        try {
            return executeBatchTasksWithMaximumPoolSize(tasks);
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }

        return null;
    }

    // Collects all page results into one result and notifies the registered listeners
    private void fireNetworkActionCompletedHandler(ActionPageResult actionPageResult, ArrayList<ActionPageResult> actionPageResults) {

        // The count given here is pageCount, not the number of results added below.
        PagedActionResult pagedActionResult = new PagedActionResult(pageCount);

        if (actionPageResult != null) {
            pagedActionResult.addPageResult(actionPageResult);
        }

        if (actionPageResults != null) {
            for (ActionPageResult result : actionPageResults) {
                pagedActionResult.addPageResult(result);
            }
        }

        fireListenersCallbacks(pagedActionResult);
    }

    /**
     * Forces the pool down and sets the interrupt flag again, so callers further up the stack can
     * still see the interruption.
     */
    private void handleInterruptedException(InterruptedException e) {
        GeoopApplication.getBugTraker().logAndSendError(e);
        executorService.shutdownNow();
        Thread.currentThread().interrupt();
    }

    @Override
    public void interrupt() {
        shutdownNow();

        if (thread != null && !thread.isInterrupted()) {
            // The main thread is never interrupted; a stack trace is reported instead.
            if (thread.getId() == Looper.getMainLooper().getThread().getId()) {
                GeoopApplication.getBugTraker().logAndSendError(TAG(), Utils.getStackTrace());
            } else {
                thread.interrupt();
            }
        }

    }

    public ArrayList<PagedAction> getDependencies() {
        return dependencies;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Cancels running tasks and waits up to the timeout for them to end; a timeout is only logged.
     */
    private void shutdownNow() {
        try {
            if (executorService != null) {
                executorService.shutdownNow();
                if (!executorService.awaitTermination(EXECUTOR_SERVICE_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES)) {
                    Ln.e("Pool did not terminate");
                }
            }
        } catch (InterruptedException e) {
            handleInterruptedException(e);
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }

    /**
     * Runs the first attempt with no earlier results, so every page is requested.
     */
    private void startForReal() {
        try {
            start(null, null);
        } catch (InterruptedException e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }

    /**
     * Performs the request for one page, numbered from 1; thrown exceptions are turned into
     * failure results by BatchCallable.
     */
    public abstract ActionPageResult execute(int page) throws Exception;

    public void setDependencies(ArrayList<PagedAction> dependencies) {
        this.dependencies = dependencies;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Lets submitted tasks finish, waits up to the timeout, then falls back to shutdownNow.
     */
    public void shutdownAndAwaitTermination() {
        if (executorService != null) {
            try {
                executorService.shutdown();
                if (!executorService.awaitTermination(EXECUTOR_SERVICE_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES)) {
                    shutdownNow();
                }
            } catch (InterruptedException e) {
                handleInterruptedException(e);
            } catch (Exception e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }
        }
    }

    @Override
    public void start() {
        // A second start while executing is ignored with a warning.
        if (isExecuting()) {
            Ln.w("Trying to start a PagedAction that has already been started!: " + TAG());
            return;
        }

        isOnExtraThread();

        // Marked before any work begins, so the check above rejects a repeat start.
        setExecuting(true);

        // Either runs on a new thread and returns at once, or runs synchronously on the caller's
        // thread, which is then the thread interrupt targets.
        if (isOnExtraThread()) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startForReal();
                }
            });
            thread.start();
        } else {
            thread = Thread.currentThread();
            startForReal();
        }
    }

    /**
     * Unlike interrupt, this cancels the current pool without waiting and leaves the thread alone.
     */
    public void stop() {
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

    /**
     * Each call runs one attempt; a retry calls this again with the last results, so successful
     * pages are reused.
     */
    private void start(ActionPageResult actionPageResult, ArrayList<ActionPageResult> actionPageResults) throws InterruptedException {
        actionPageResult = executeFirstActionCall(actionPageResult);

        // we only have more than one if we need too
        if (pageCount > 1) {
            actionPageResults = executeRemainingServiceCalls(actionPageResults);
        } else {
            actionPageResults = null;
        }

        // do we have a successful result or if that's not the case lets see if we can retry
        setSuccessful(checkIfAllSuccessful(actionPageResult, actionPageResults) && (pageCount <= 1 || actionPageResults != null));

        // Success above also needs a non-null list when there are several pages, since null means
        // the later batch threw; a failed attempt is retried after half a second while under the
        // limit.
        if (!isSuccessful() && numOfRetries.get() < MAX_NUM_RETRIES_FOR_NETWORK_REQUESTS) {
            try {
                // An interrupt during the pause is only logged and the retry goes ahead.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Ln.e(e);
            }

            numOfRetries.addAndGet(1);
            start(actionPageResult, actionPageResults);
        } else {
            // Executing is cleared before listeners are called, so a listener sees the action as
            // done.
            setExecuting(false);
            setFinished(true);
            if (isSuccessful()) {
                updateLastModifiedDate();
            }

            // A message is shown only when there are no later page results, e.g. for a single-page
            // action; success and failure use different notification styles.
            if (actionPageResult != null && actionPageResult.isDisplayMessage() && (actionPageResults == null || actionPageResults.isEmpty())) {
                String message = actionPageResult.getMessage();
                if (!TextUtils.isEmpty(message)) {
                    if (actionPageResult instanceof ActionPageResultSuccess) {
                        GopNotificationManager.displayNotification(InfoNotificationUtils.successNotification(message, actionPageResult.getAction()));
                    } else {
                        GopNotificationManager.displayNotification(InfoNotificationUtils.apiNotificationError(message, actionPageResult.getAction()));
                    }
                }
            }

            // Once retries are over, listeners get the result for every outcome, success or not.
            fireNetworkActionCompletedHandler(actionPageResult, actionPageResults);
        }
    }

    /**
     * Hook run only after a successful final attempt; it is empty here so subclasses can override
     * it.
     */
    public void updateLastModifiedDate(){

    }
}
