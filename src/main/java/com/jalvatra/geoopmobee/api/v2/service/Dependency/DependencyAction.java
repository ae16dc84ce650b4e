/*
 * Runs a list of dependency actions one after another and then the wrapped action, each on a
 * single-thread executor, in place of the usual paged execution. start resets every action and
 * blocks until the dependencies finish before running the wrapped action. In every case it marks
 * itself finished and fires its listeners once. stop is passed on to every dependency and to the
 * wrapped action.
 */
package com.jalvatra.geoopmobee.api.v2.service.Dependency;

import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import roboguice.util.Ln;

public class DependencyAction extends PagedAction implements INetworkQuery {

	private final PagedAction _service;

	public DependencyAction(PagedAction service,
			ArrayList<PagedAction> dependencies) {
		super();
		_service = service;
		setDependencies(dependencies);
	}

	/**
	 * Named after the wrapped service, so that only a wrapper of the same service counts as a
	 * conflicting action.
	 */
	@Override
	public String TAG() {
		return super.TAG() + ":" + _service.TAG();
	}

	@Override
	public ActionPageResult execute(int pageNumber) throws Exception {
		// Not used: start replaces page-by-page execution.
		throw new UnsupportedOperationException();
	}

	@Override
	public void start() {
		try {
			setExecuting(true);
			_service.resetAction();

			ArrayList<Callable<Boolean>> dependencies = new ArrayList<Callable<Boolean>>(
					getDependencies().size());

			for (PagedAction dependency : getDependencies()) {
				dependency.resetAction();
				dependencies.add(new BackgroundActionCallable(dependency));
			}
			// One thread means dependencies run in list order, and invokeAll blocks until all are
			// done; their futures are not inspected, so the wrapped action runs whatever their
			// outcome.
			setExecutorService(Executors.newFixedThreadPool(1));
			getExecutorService().invokeAll(dependencies);
			shutdownAndAwaitTermination();

			setExecutorService(Executors.newFixedThreadPool(1));
			ArrayList<Callable<Boolean>> services = new ArrayList<Callable<Boolean>>(
					1);
			services.add(new BackgroundActionCallable(_service));
			getExecutorService().invokeAll(services);
			shutdownAndAwaitTermination();
			setExecuting(false);
			setFinished(true);
		} catch (Throwable ex) {
			Ln.e("DependencyService - Failure Exception: " + ex.toString());
			Ln.e(ex);
		} finally {
			setExecuting(false);
			setFinished(true);
			this.fireListenersCallbacks(null);
		}
	}

	@Override
	public void stop() {
		super.stop();
		for (PagedAction dependency : getDependencies()) {
			dependency.stop();
		}
		_service.stop();
	}
}
