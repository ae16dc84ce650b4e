/*
 * Carries out the barcode report operations. Jobs come from RetrieveBarcodeJobsAction, notes are
 * filtered in memory from the selected jobs, and a report is uploaded through the GeoPay endpoints
 * as an XML request part plus an image part. The built observables are wrapped by
 * Utils.createObservable and either emit one value and complete or signal an error. The response
 * text is XML and is read back with the same Simple XML Persister that wrote the request.
 */
package com.jalvatra.geoopmobee.barcodereport.model;

import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoopmobee.api.v2.models.Job;
import com.jalvatra.geoopmobee.api.v2.models.JobWithNotes;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.service.Jobs.RetrieveBarcodeJobsAction;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.retrofit2.barcodereport.BarcodeReportRequest;
import com.jalvatra.retrofit2.barcodereport.BarcodeReportResponse;
import com.jalvatra.retrofit2.geopay.GeoPayApiService;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import retrofit2.Response;

import roboguice.util.Ln;

public class RepoImp implements RepoContract {

    public QueryBuilder<Job, Long> builder;
    public QueryBuilder<Note,Long> builderNotes;

    /**
     * The request is serialized to XML, sent with the image as multipart bodies, and the parsed
     * response is emitted once; setup, network and parse errors all go to onError.
     */
    @Override
    public Observable<BarcodeReportResponse> generateBarcodeReport(final String noteIds, final String baseJobId,
                                                                  final String signatureName, final File image) {

        return Utils.createObservable(new Observable<BarcodeReportResponse>() {
            @Override
            public void subscribeActual(final Observer<? super BarcodeReportResponse> observer) {
                try {
                    BarcodeReportRequest barcodeReportRequest = new BarcodeReportRequest(noteIds, baseJobId, signatureName);
                    final Serializer serializer = new Persister();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try {
                        serializer.write(barcodeReportRequest, output);
                    } catch (Exception e) {
                        Log.v("Serializer Exception", e.getMessage());
                    }
                    // toString decodes the buffer with the platform's default charset.
                    String xmlContent = output.toString();

                    RequestBody filePart = RequestBody.create(MediaType.parse("image/*"), image);
                    RequestBody stringPart = RequestBody.create(MediaType.parse("text/plain"), xmlContent);

                    retrofit2.Call<ResponseBody> call = GeoPayApiService.IEndPoints().createBarcodeReport(stringPart, filePart);
                    // enqueue runs the call asynchronously, so subscribeActual returns before the
                    // observer hears anything; results arrive in the callbacks.
                    call.enqueue(new retrofit2.Callback<ResponseBody>() {
                        @Override
                        public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                            String str;
                            try {
                                // A null body, as Retrofit gives for an unsuccessful HTTP status,
                                // throws here and reaches onError.
                                str = response.body().string();
                                // Escape '&' so the XML parser accepts the response; restored in the media URL below
                                str = str.replaceAll("&", "-1-");
                                BarcodeReportResponse barcodeReportResponse = serializer.read(BarcodeReportResponse.class, str);
                                // The escape is undone only in the media field, and other text
                                // fields keep the -1- marker; for example, a media value a-1-b
                                // becomes a&b.
                                String media = barcodeReportResponse.getMedia().replaceAll("-1-", "&");
                                barcodeReportResponse.setMedia(media);

                                observer.onNext(barcodeReportResponse);
                                observer.onComplete();
                            } catch (Exception e) {
                                observer.onError(e);
                            }
                        }

                        @Override
                        public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                            observer.onError(t);
                        }
                    });

                } catch (final Exception e) {
                    // Covers synchronous failures, such as building the request bodies or the
                    // call.
                    Ln.e(e);
                    observer.onError(e);
                }
            }
        });

    }

    @Override
    public Observable<List<JobWithNotes>> getJobList() {
        // A new action is created for each call, and its observable supplies the job list
        // directly.
        RetrieveBarcodeJobsAction retrieveBarcodeJobsAction = new RetrieveBarcodeJobsAction();
        return retrieveBarcodeJobsAction.getJobList();
    }

    /**
     * Keeps only notes with a non-empty barcode from jobs marked selected, in job order and then
     * note order. It emits an empty list when none match.
     */
    @Override
    public Observable<List<Note>> getNoteList(final List<JobWithNotes> jobWithNotes) {
        return Utils.createObservable(new Observable<List<Note>>() {
            @Override
            public void subscribeActual(Observer<? super List<Note>> observer) {

                List<Note> noteList = new ArrayList<>();
                for (JobWithNotes job : jobWithNotes) {
                    if (job.isSelected()) {
                        for (Note note : job.getNotes()) {
                            if (note.getBarcode() != null && !note.getBarcode().isEmpty()) {
                                noteList.add(note);
                            }
                        }
                    }
                }
                observer.onNext(noteList);
                observer.onComplete();
            }
        });
    }

    @Override
    public void initQueryForBarcode() {
    }
}
