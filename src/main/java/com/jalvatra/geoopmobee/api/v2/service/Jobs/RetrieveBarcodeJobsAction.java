/*
 * Wraps one blocking GET of jobs with their notes in an Observable. On subscription it builds a
 * field list and a filter, then runs the request synchronously inside subscribeActual. It emits
 * the job list once and then completes, or it emits an error. The filter keeps jobs that were
 * modified within a day either side of now, are not deleted, have status type 5 and have a note
 * with a barcode.
 */
package com.jalvatra.geoopmobee.api.v2.service.Jobs;

import com.jalvatra.geoopmobee.api.v2.models.JobWithNotes;
import com.jalvatra.geoopmobee.api.v2.request.JobRequest;
import com.jalvatra.geoopmobee.api.v2.response.JobWithNotesResponse;
import com.jalvatra.geoopmobee.utils.ISO8601;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.retrofit2.ApiService;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;

import roboguice.util.Ln;

/**
 * Fetch jobs that have notes with barcode values.
 */
public class RetrieveBarcodeJobsAction {
	private static final String TAG = RetrieveBarcodeJobsAction.class.getSimpleName();

	private Map<String, String> getParameters(){
		Map<String, String> parameters = new HashMap<>();
		parameters.put("fields", JobRequest.getDefaultFieldsWithBarcode());
		// The window is two days wide and centred on the moment of the call: a call at noon spans
		// noon the day before to noon the day after. Each bound reads DateTime.now() on its own.
		String greaterThanYesterday = ISO8601.toString(DateTime.now().minusDays(1));
		String lessThanTomorrow = ISO8601.toString(DateTime.now().withFieldAdded(DurationFieldType.days(), 1));
		parameters.put("where", "(modified > \"" + greaterThanYesterday + "\" AND modified < \"" + lessThanTomorrow + "\" AND deleted = false AND status.type = 5 AND notes.barcode != null)");
		return parameters;
	}

	public Observable<List<JobWithNotes>> getJobList(){
		return Utils.createObservable(new Observable<List<JobWithNotes>>() {
			@Override
			public void subscribeActual(Observer<? super List<JobWithNotes>> observer) {
				try {
					Map<String, String> map = getParameters();
					JobWithNotesResponse jobsResult = ApiService.IEndPoints(ApiService.Method.GET)
							.getJobsWithNotes(map.get("fields"), map.get("where")).execute().body();
					if(jobsResult != null) {
						List<JobWithNotes> list = jobsResult.getItems();
						// Null items are emitted as an empty list, so onNext never receives null
						// here.
						observer.onNext(list == null ? Collections.<JobWithNotes>emptyList() : list);
						observer.onComplete();
					} else {
						// A null body is reported as an error, unlike null items, which become an
						// empty list.
						observer.onError(new IllegalStateException("Empty response body"));
					}
				} catch (Exception e) {
					Ln.e(e);
					observer.onError(e);
				}
			}
		});
	}

}
