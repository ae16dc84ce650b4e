/*
 * Saves a job to the local database and reports the outcome as a page result. A job whose id is 0
 * first gets a temporary id that is unique within the process, and onBeforeInsert runs on it. Its
 * metadata is then saved before the job itself. When the row is inserted or updated,
 * JobsAdapter.jobCreated and the repository's uploadRemoteJobAction are called with the success
 * message.
 */
package com.jalvatra.geoopmobee.api.v2.service.Jobs;

import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.ILocalCommand;
import com.jalvatra.geoopmobee.api.v2.service.LocalAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.job.adapter.JobsAdapter;

import java.util.Date;

public class CreateModifyJobLocalCommandAction extends LocalAction implements ILocalCommand {

    /**
     * Last temporary id handed out by any instance, shared across threads and read and written
     * only under the class lock.
     */
    private static long _lastTempId;

    private final Job _job;

    public CreateModifyJobLocalCommandAction(Job job) {
        _job = job;
    }

    @Override
    public ActionPageResult execute(int page) throws Exception {

        if (_job.getId() == 0) {
            // Assign a temporary id based on the current time in seconds, never reusing one
            // already handed out by this process
            long id = new Date().getTime() / 1000;
            synchronized (CreateModifyJobLocalCommandAction.class) {
                // Seconds are coarse, so two jobs in the same second would clash: if the clock
                // gives 1000 and 1000 was already issued, this job gets 1001 instead.
                if (id <= _lastTempId) {
                    id = _lastTempId + 1;
                }
                _lastTempId = id;
            }
            _job.setId(id);
        }

        _job.onBeforeInsert();

        // Metadata related
        GeoopApplication.dbFactory.getJobMetadataRepository().createOrUpdate(_job.getMetadata());

        //add the job
        IObservableDao<Job> jobsRepository = GeoopApplication.dbFactory.getJobsRepository();
        // ORMLite reports whether the row was inserted or an existing one was updated, and that
        // decides which message follows.
        Dao.CreateOrUpdateStatus createOrUpdateStatus = jobsRepository.createOrUpdate(_job);

        if (createOrUpdateStatus.isCreated()) {
            JobsAdapter.jobCreated();
            jobsRepository.uploadRemoteJobAction("Job successfully created.");
            return new ActionPageResultSuccess("Job successfully created.");
        } else if (createOrUpdateStatus.isUpdated()) {
            // Updates also call jobCreated, so the adapter is notified the same way for both
            // outcomes.
            JobsAdapter.jobCreated();
            jobsRepository.uploadRemoteJobAction("Job successfully updated.");
            return new ActionPageResultSuccess("Job successfully updated.");
        }

        // Reached only when createOrUpdate neither inserted nor updated a row.
        return new ActionPageResultFailure("The job could not be created or updated locally."
                , 4, true);
    }

}
