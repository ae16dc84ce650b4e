/*
 * Declares operations to list, add, update and delete job forms; none takes arguments, and each
 * returns an RxJava Observable of MFAResponse.
 */
package com.jalvatra.geoopmobee.forms.repository

import com.jalvatra.retrofit2.mfa.response.MFAResponse
import io.reactivex.Observable

interface FormRepositoryContract {
    fun getJobForms(): Observable<MFAResponse>
    fun addJobForm(): Observable<MFAResponse>
    fun updateJobForm(): Observable<MFAResponse>
    fun deleteJobForm(): Observable<MFAResponse>
}
