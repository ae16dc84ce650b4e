package com.jalvatra.geoopmobee.api.v2.service;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for queued actions: keeps the execution state flags and the completion listeners.
 */
public abstract class BaseAction
{
	private List<IBaseActionCompleted> listOfBaseActionCompletedListeners;

	/* If the action must be run in an extra thread or not (actions running not in extra thread will be blocking) */
	private boolean _onExtraThread = true;

	/* If the action is finished or not */
	private boolean _finished = false;

	/* If the action is being executed or not */
	private boolean _executing = false;

	/* If the execution of the action was successful or not */
	private boolean _successful = false;

	/**
	 * Returns the simple class name of the concrete action.
	 */
	public String TAG()
	{
		return new String(getClass().getSimpleName());
	}

	/**
	 * The list is created on first use. Adding the same listener twice makes it fire twice.
	 */
	public void addBaseActionCompletedListener(IBaseActionCompleted baseActionCompletedListener)
	{
		if (listOfBaseActionCompletedListeners == null)
		{
			listOfBaseActionCompletedListeners = new ArrayList<BaseAction.IBaseActionCompleted>();
		}
		listOfBaseActionCompletedListeners.add(baseActionCompletedListener);
	}

	/**
	 * Clears all the listeners of this action.
	 */
	public void clearListeners()
	{
		if (listOfBaseActionCompletedListeners != null)
		{
			listOfBaseActionCompletedListeners.clear();
			listOfBaseActionCompletedListeners = null;
		}
	}

	/**
	 * Check if there is any current running action or action in the queue whose
	 * class matches.
	 * 
	 * This is used to prevent overlapping action execution.
	 * 
	 */
	public boolean conflictingBaseActionsRunningOrQueued()
	{
		final ArrayList<BaseAction> listOfQueuedActions = ServiceManager.listOfQueuedActions();
		final ArrayList<BaseAction> listOfCurrentlyRunningActions = ServiceManager.listOfCurrentlyRunningActions();
		for (BaseAction currentlyRunningAction : listOfCurrentlyRunningActions)
		{
			if (currentlyRunningAction.TAG().equals(TAG()))
			{
				return true;
			}
		}
		/*
		 * Check if there is any action with the same class name in the actions
		 * queue.
		 */
		for (BaseAction queuedAction : listOfQueuedActions)
		{
			if (queuedAction != this)
			{
				if (queuedAction.TAG().equals(TAG()))
				{
					return true;
				}
			}
		}

		return false;
	}

	/*
	 * Dispatch an action thread (add the task to the queue)
	 */
	public final void dispatchAction()
	{
		if (this instanceof LocalAction)
		{
			ServiceManager.stack((LocalAction) this);
		}
		else if (this instanceof PagedAction)
		{
			ServiceManager.stack((PagedAction) this);
		}
	}

	/**
	 * Replaces the listeners with the given one and notifies it.
	 */
	public void fireListenersCallbacks(IBaseActionCompleted singleCallbackListener, final BaseActionResult baseActionResult)
	{
		if (singleCallbackListener != null)
		{
			listOfBaseActionCompletedListeners = new ArrayList<BaseAction.IBaseActionCompleted>();
			listOfBaseActionCompletedListeners.add(singleCallbackListener);
			fireListenersCallbacks(baseActionResult);
		}
	}

	/**
	 * Method must be implemented by the subclass, used to interrupt the posted
	 * action if it's blocking and we want call to return immediately.
	 */
	public abstract void interrupt();

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// GETTERS AND SETTERS //
	// ///////////////////////////////////////////////////////////////////////////////////////////

	public final boolean isExecuting()
	{
		return _executing;
	}

	public final boolean isFinished()
	{
		return _finished;
	}

	public final boolean isOnExtraThread()
	{
		return _onExtraThread;
	}

	public final boolean isSuccessful()
	{
		return _successful;
	}

	/**
	 * Resets the finished and successful flags unless the action is executing.
	 */
	public void resetAction()
	{
		if (!_executing)
		{
			_finished = false;
			_successful = false;
		}
	}

	/**
	 * Replaces, rather than adds to, the current listeners.
	 */
	public void setBaseActionCompletedListener(IBaseActionCompleted baseActionCompletedListener)
	{
		clearListeners();
		addBaseActionCompletedListener(baseActionCompletedListener);
	}

	/**
	 * @param executing
	 *            the _executing to set
	 */
	public final void setExecuting(boolean executing)
	{
		_executing = executing;
		ServiceManager.executionStateOfBaseActionChanged(this);
	}

	/**
	 * @param finished
	 *            the _finished to set
	 */
	public final void setFinished(boolean finished)
	{
		_finished = finished;
		_executing = false;
		ServiceManager.executionStateOfBaseActionChanged(this);
	}

	/**
	 * @param onExtraThread
	 *            the _onExtraThread to set
	 */
	public void setOnExtraThread(boolean onExtraThread)
	{
		_onExtraThread = onExtraThread;
	}

	/**
	 * @param successful
	 *            the _successful to set
	 */
	public final void setSuccessful(boolean successful)
	{
		_successful = successful;
	}

	/**
	 * On a conflict this only drops listeners and resets flags. Callbacks from the dropped
	 * listeners never arrive.
	 */
	public void start()
	{
		if (conflictingBaseActionsRunningOrQueued())
		{
			clearListeners();
			resetAction();
		}
	}

	/**
	 * Notifies all listeners on the main thread.
	 */
	public void fireListenersCallbacks(final BaseActionResult baseActionResult)
	{
		if (listOfBaseActionCompletedListeners != null)
		{
			Handler handler = new Handler(Looper.getMainLooper());
			for (final IBaseActionCompleted listener : listOfBaseActionCompletedListeners)
			{
				handler.post(new Runnable()
				{
					@Override public void run()
					{
						listener.onBaseActionCompleted(BaseAction.this, baseActionResult);
					}
				});
			}
		}
	}

	// /////////////////////////////////////////////////
	// NESTED CLASS INTERFACES
	// /////////////////////////////////////////////////
	/**
	 * Post the completion of an action, it may be a successful or a non
	 * successful action.
	 */
	public interface IBaseActionCompleted
	{
		public abstract void onBaseActionCompleted(BaseAction action, BaseActionResult result);
	}
}
