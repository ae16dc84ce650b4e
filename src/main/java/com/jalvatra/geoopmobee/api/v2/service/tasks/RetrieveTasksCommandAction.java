/*
 * Fetches every task through the legacy web API, converts each one to a v2 model task, passes the
 * list to the database factory and reports the outcome as an ActionPageResult. An authentication
 * error instead removes the account and skips conversion. The page number is not used.
 */
package com.jalvatra.geoopmobee.api.v2.service.tasks;

import com.jalvatra.geoop.api.GetterError;
import com.jalvatra.geoop.api.MultipleEntity;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.Task;
import com.jalvatra.geoop.api.Tasks;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.util.ArrayList;

/**
 * Retrieves the tasks through the legacy API, converts them to model objects
 * and hands them to the database factory.
 **/
public class RetrieveTasksCommandAction extends PagedAction implements INetworkQuery {
    @Override
    public ActionPageResult execute(final int page) throws Exception {
        MultipleEntity<Task> tasks = new Tasks(WebApi.getTasksGetter());
        GetterError error = tasks.getError();
        boolean taskSuccess = true;
        // When the getter reports no error, a placeholder DATA_FORMAT error with code 0 takes its
        // place, so its message and code feed the result unless the getter reports an error later.
        if (error == null) {
            error = new GetterError(SetterResult.ResultCode.DATA_FORMAT, 0, "Error: Unable to retrieve tasks.");
        }
        if (error.isAuthenticationError()) {
            GeoopApplication.removeAccount(true);
            taskSuccess = false;
        } else {
            ArrayList<com.jalvatra.geoopmobee.api.v2.models.Task> fakeTasks = new ArrayList<com.jalvatra.geoopmobee.api.v2.models.Task>();
            for (Task task : tasks) {
                com.jalvatra.geoopmobee.api.v2.models.Task fakeTask =
                        com.jalvatra.geoopmobee.api.v2.models.Task.convertFromLegacyEntity(task);
                // Tasks whose conversion returns null are left out of the stored list.
                if (fakeTask != null)
                    fakeTasks.add(fakeTask);
            }
            GeoopApplication.dbFactory.handleTaskResponse(fakeTasks);
            // The getter's error is read again after the loop and, when present, replaces the
            // placeholder.
            error = tasks.getError() != null ? tasks.getError() : error;
            if (error.getCode() != SetterResult.ResultCode.RESULT_OK) {
                taskSuccess = false;
            }
        }
        return ActionPageResult.getActionPageResultFromSuccessBoolean(error.getMessage(), error.getCode().getValue(), taskSuccess, false);
    }
}
