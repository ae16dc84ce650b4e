/*
 * Schedules actions through one lazily created singleton. stack starts local actions at once,
 * starts network actions at once when the network is available, and queues network commands while
 * offline. A background thread created with the singleton takes queued actions one at a time,
 * waits on the singleton's monitor while the network is down, and starts them once
 * onNetworkStateChanged wakes it. Actions report their executing state through
 * executionStateOfBaseActionChanged, which keeps the list of started actions used for listing and
 * clearQueue. A separate static list records identities in transit, so an item can be labelled as
 * sending or pending.
 */
package com.jalvatra.geoopmobee.api.v2.service;

import com.jalvatra.geoopmobee.api.v2.models.IdentityInterface;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import roboguice.util.Ln;

public class ServiceManager {

    /**
     * Body of the background thread; it loops until interrupted, and its completion callback only
     * logs.
     */
    public class InfiniteLoopRunnable implements Runnable, BaseAction.IBaseActionCompleted {

        private InfiniteLoopRunnable() {
        }

        @Override
        public void onBaseActionCompleted(BaseAction baseAction, BaseActionResult baseActionResult) {
            Ln.d("Base action completed. base action:" + baseAction + ", base action result:" + baseActionResult);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // take blocks until an action is queued, so the loop idles without polling.
                    BaseAction baseAction = blockingQueueOfBaseActions.take();

                    baseAction.addBaseActionCompletedListener(this);

                    // Holds the action while offline; it is still started after being woken.
                    waitIfNetworkIsNotAvailable();

                    Ln.d("Base action being called to start:" + baseAction);

                    baseAction.start();
                }
            } catch (InterruptedException e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }
        }
    }

    // Note: synchronized is used to make sure there aren't concurrency issues when
    // using these lists throughout the application.

    private static ArrayList<IdentityInterface> inTransit = new ArrayList<>();
    /**
     * Created by the first getInstance call, which also starts the background thread.
     */
    private static ServiceManager serviceManagerInstance;

    /**
     * Network commands stacked while offline, waiting for the background thread.
     */
    private final BlockingQueue<BaseAction> blockingQueueOfBaseActions = new LinkedBlockingQueue<>();

    /**
     * Actions that reported themselves executing; entries stay until they report not executing or
     * are found finished.
     */
    private final Queue<BaseAction> queueOfBaseActionsStarted = new ConcurrentLinkedQueue<>();
    private final Thread thread = new Thread(new InfiniteLoopRunnable(), ServiceManager.class.getSimpleName());

    private ServiceManager() {

    }

    /**
     * Matches by simple class name only, so any identity of the same class counts; a null argument
     * asks whether anything at all is in transit.
     */
    public static boolean AnythingInTransitOfType(IdentityInterface identityInterface) {
        if(identityInterface == null){
            return !inTransit.isEmpty();
        }

        String className = identityInterface.getClass().getSimpleName();

        synchronized (inTransit) {
            for (IdentityInterface theIdentity : inTransit) {
                if (theIdentity.getClass().getSimpleName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finished actions are collected first and removed in a second pass.
     */
    private static void clearDeadBaseActions() {
        ArrayList<BaseAction> baseActions = new ArrayList<>();

        for (BaseAction baseAction : getInstance().queueOfBaseActionsStarted) {
            if (baseAction.isFinished()) {
                baseActions.add(baseAction);
            }
        }

        for (BaseAction baseAction : baseActions) {
            if (baseAction.isFinished()) {
                getInstance().queueOfBaseActionsStarted.remove(baseAction);
            }
        }
    }

    /**
     * Interrupts started actions and drops pending ones; started actions stay listed until they
     * finish.
     */
    public static void clearQueue() {
        for (BaseAction baseAction : getInstance().queueOfBaseActionsStarted) {
            baseAction.interrupt();
        }

        getInstance().blockingQueueOfBaseActions.clear();
    }

    public static void executionStateOfBaseActionChanged(BaseAction baseAction) {
        if (baseAction.isExecuting()) {
            getInstance().queueOfBaseActionsStarted.add(baseAction);
        } else {
            // remove this base action
            while (getInstance().queueOfBaseActionsStarted.contains(baseAction)) {
                // Repeats until none are left, so an action added several times leaves no copies.
                getInstance().queueOfBaseActionsStarted.remove(baseAction);
            }
        }
    }

    /**
     * Creating the instance also starts its background thread, so the first call from any static
     * method sets up the queue loop.
     */
    private static ServiceManager getInstance() {
        if (serviceManagerInstance == null) {
            serviceManagerInstance = new ServiceManager();
            serviceManagerInstance.thread.start();
        }
        return serviceManagerInstance;
    }

    /**
     * True only when both the id and the simple class name match an entry.
     */
    private static boolean inTransit(long id, String className) {
        synchronized (inTransit) {
            for (IdentityInterface theIdentity : inTransit) {
                if (theIdentity.getId() == id && className.equals(theIdentity.getClass().getSimpleName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The label depends only on whether this identity is recorded as in transit.
     */
    public static String inTransitString(IdentityInterface identityInterface) {
        if (ServiceManager.inTransit(identityInterface.getId(), identityInterface.getClass().getSimpleName())) {
            return "SENDING";
        } else {
            return "UPLOAD PENDING";
        }
    }

    /**
     * Returns a copy, so callers can iterate while the queue changes.
     */
    public static ArrayList<BaseAction> listOfCurrentlyRunningActions() {
        clearDeadBaseActions();

        ArrayList<BaseAction> results = new ArrayList<>();

        for (BaseAction baseAction : getInstance().queueOfBaseActionsStarted) {
            results.add(baseAction);
        }

        return results;
    }

    public static ArrayList<BaseAction> listOfQueuedActions() {
        clearDeadBaseActions();

        ArrayList<BaseAction> results = new ArrayList<>();

        for (BaseAction baseAction : getInstance().blockingQueueOfBaseActions) {
            results.add(baseAction);
        }

        return results;
    }

    /**
     * Locks the singleton, the same monitor waitIfNetworkIsNotAvailable waits on, and wakes it
     * only when the network is back.
     */
    public static void onNetworkStateChanged() {
        synchronized (getInstance()) {
            if (GeoopApplication.isNetworkAvailable()) {
                getInstance().notifyAll();
            }
        }
    }

    public static void setInTransit(IdentityInterface identityInterface) {
        synchronized (inTransit) {
            inTransit.add(identityInterface);
        }
    }

    /**
     * Starts the action right away if it is local or the network is available. Otherwise network commands
     * are queued and started by the background loop once the network is available again.
     **/

    public static void stack(BaseAction baseAction) {

        // An action that reports a conflict with running or queued ones is dropped without being
        // started or queued.
        if (baseAction.conflictingBaseActionsRunningOrQueued()) {
            return;
        }

        if (baseAction instanceof LocalAction) {
            baseAction.start();
        } else {
            if (GeoopApplication.isNetworkAvailable()) {
                baseAction.start();
            } else if (baseAction instanceof INetworkCommand) {
                getInstance().blockingQueueOfBaseActions.add(baseAction);
            }
        }
    }

    /**
     * Removes the first entry equal to this identity; if it was added twice, one copy remains.
     */
    public static void unsetInTransit(IdentityInterface identityInterface) {
        synchronized (inTransit) {
            inTransit.remove(identityInterface);
        }
    }

    /**
     * Checks only once; after notifyAll it returns without checking the network again, and an
     * interrupt while waiting ends the background loop.
     */
    private synchronized void waitIfNetworkIsNotAvailable() throws InterruptedException {
        if (!GeoopApplication.isNetworkAvailable()) {
            Ln.d("Telling things to wait because we are offline.");
            wait();
            Ln.d("Resuming now that network has been told available");
        }
    }
}
