/*
 * Declares the barcode report data operations as RxJava observables: listing jobs with notes,
 * picking barcode notes from them and uploading a report with an image, plus a hook for query
 * setup.
 */
package com.jalvatra.geoopmobee.barcodereport.model;

import com.jalvatra.geoopmobee.api.v2.models.JobWithNotes;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.retrofit2.barcodereport.BarcodeReportResponse;

import io.reactivex.Observable;

import java.io.File;
import java.util.List;

public interface RepoContract {

    Observable<List<JobWithNotes>> getJobList();
    Observable<List<Note>> getNoteList(List<JobWithNotes> jobWithNotes);
    Observable<BarcodeReportResponse> generateBarcodeReport(String noteIds, String baseJobId, String signatureName, File image);
    void initQueryForBarcode();
}
