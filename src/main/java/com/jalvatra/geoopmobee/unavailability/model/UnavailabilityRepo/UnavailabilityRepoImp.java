/*
 * Implements the leave repository by wrapping each operation in an Observable whose
 * subscribeActual does the work when subscribed, so every subscription starts a new request or
 * query. Five of the methods build a Retrofit call from the logged-in session user's username and
 * password and enqueue it. The asynchronous callback is then turned into onNext followed by
 * onComplete, or into onError on a transport failure or an exception while reading the response.
 * getStaff instead queries the local users table inside subscribeActual. Nothing is cached between
 * calls, and the session user is read at subscription time, not when the Observable is built.
 */
package com.jalvatra.geoopmobee.unavailability.model.UnavailabilityRepo;

import android.text.TextUtils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.unavailability.model.pojo.DeleteRequest;
import com.jalvatra.geoopmobee.unavailability.model.pojo.DeleteResonse;
import com.jalvatra.geoopmobee.unavailability.model.pojo.EditResonse;
import com.jalvatra.geoopmobee.unavailability.model.pojo.Leave;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveCategory;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveCategoryWrapper;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveRequestAdd;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveRequestEdit;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveWrapper;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.retrofit2.geopay.GeoPayApiService;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UnavailabilityRepoImp implements UnavailabilityRepoContract {
    @Override
    public Observable<EditResonse> addLeave(final LeaveRequestAdd leaveRequestAdd) {
        return Utils.createObservable(new Observable<EditResonse>() {
            @Override
            public void subscribeActual(Observer<? super EditResonse> observer) {
                // Credentials are written into the caller's request object at subscription. The
                // passed object is therefore changed, and a resubscription overwrites them with
                // whoever is logged in at that moment.
                leaveRequestAdd.setUsername(GeoopSession.getInstance().getLoggedUser().getUsername());
                leaveRequestAdd.setPassword(GeoopSession.getInstance().getLoggedUser().getPassword());
                Call<EditResonse> requestEventsCall = GeoPayApiService.IEndPoints().addLeave(leaveRequestAdd);
                // enqueue returns at once; the observer is signalled later from one of these
                // callbacks, not before subscribeActual returns.
                requestEventsCall.enqueue(new Callback<EditResonse>() {
                    @Override
                    public void onFailure(Call<EditResonse> call, Throwable t) {
                        observer.onError(t);
                    }
                    @Override
                    public void onResponse(Call<EditResonse> call, Response<EditResonse> response) {
                        try {
                            // A non-2xx status is turned into an exception here so the catch below
                            // reports it through onError. For example, status 500 with message
                            // Server Error yields "HTTP 500 Server Error".
                            if (!response.isSuccessful()) {
                                throw new IllegalStateException("HTTP " + response.code() + " " + response.message());
                            }
                            EditResonse result = (EditResonse) response.body();
                            // The parsed body is forwarded as is, without a null check.
                            observer.onNext(result);
                            observer.onComplete();
                        }
                        catch (Exception e)
                        {
                            observer.onError(e);
                        }
                    }
                });
            }
        });
    }

    @Override
    public Observable<DeleteResonse> deleteLeaves(final List<String> leaveIdList)
    {
        return Utils.createObservable(new Observable<DeleteResonse>() {
            @Override
            public void subscribeActual(final Observer<? super DeleteResonse> observer) {
                // Ids are sent as one comma-separated string; for example ["12", "15"] becomes
                // "12,15".
                String leaveIds = TextUtils.join(",", leaveIdList);
                // The request carries the session credentials, the fixed action string
                // "deleteleave" and the joined ids, in that argument order.
                DeleteRequest deleteRequest = new DeleteRequest(
                        GeoopSession.getInstance().getLoggedUser().getUsername(),
                        GeoopSession.getInstance().getLoggedUser().getPassword(),
                        "deleteleave",
                        leaveIds
                );
                Call<DeleteResonse> requestEventsCall = GeoPayApiService.IEndPoints().deleteLeave(deleteRequest);

                requestEventsCall.enqueue(new Callback<DeleteResonse>() {

                    @Override
                    public void onFailure(Call<DeleteResonse> call, Throwable t) {
                        observer.onError(t);
                    }

                    @Override
                    public void onResponse(Call<DeleteResonse> call, Response<DeleteResonse> response) {
                        try {
                            if (!response.isSuccessful()) {
                                throw new IllegalStateException("HTTP " + response.code() + " " + response.message());
                            }
                            DeleteResonse result = (DeleteResonse) response.body();
                            observer.onNext(result);
                            observer.onComplete();
                        }
                        catch (Exception e)
                        {
                            observer.onError(e);
                        }
                    }
                });
            }
        });
    }

    @Override
    public Observable<EditResonse> editLeave(final LeaveRequestEdit leaveRequestEdit) {
        return Utils.createObservable(new Observable<EditResonse>() {
            @Override
            public void subscribeActual(Observer<? super EditResonse> observer) {
                // Same credential injection as addLeave, at subscription time; only the request
                // type and endpoint differ.
                leaveRequestEdit.setUsername(GeoopSession.getInstance().getLoggedUser().getUsername());
                leaveRequestEdit.setPassword(GeoopSession.getInstance().getLoggedUser().getPassword());
                Call<EditResonse> requestCall = GeoPayApiService.IEndPoints().editLeave(leaveRequestEdit);

                requestCall.enqueue(new Callback<EditResonse>() {

                    @Override
                    public void onFailure(Call<EditResonse> call, Throwable t) {
                        observer.onError(t);
                    }

                    @Override
                    public void onResponse(Call<EditResonse> call, Response<EditResonse> response) {
                        try {
                            if (!response.isSuccessful()) {
                                throw new IllegalStateException("HTTP " + response.code() + " " + response.message());
                            }
                            EditResonse result = (EditResonse) response.body();
                            observer.onNext(result);
                            observer.onComplete();
                        }
                        catch (Exception e)
                        {
                            observer.onError(e);
                        }
                    }
                });
            }
        });
    }

    @Override
    public Observable<List<LeaveCategory>> getLeaveCategory() {
        return Utils.createObservable(new Observable<List<LeaveCategory>>() {
            @Override
            public void subscribeActual(Observer<? super List<LeaveCategory>> observer) {
                // Categories are requested with a resource name argument plus credentials rather
                // than with a request object, the same pattern getUnavailibilitList uses with
                // "leaves".
                Call<LeaveCategoryWrapper> requestEventsCall = GeoPayApiService.IEndPoints().
                        getLeavesCategory(
                                "leavecategories",
                                GeoopSession.getInstance().getLoggedUser().getUsername(),
                                GeoopSession.getInstance().getLoggedUser().getPassword()
                        );

                requestEventsCall.enqueue(new Callback<LeaveCategoryWrapper>() {

                    @Override
                    public void onFailure(Call<LeaveCategoryWrapper> call, Throwable t) {
                        observer.onError(t);
                    }

                    @Override
                    public void onResponse(Call<LeaveCategoryWrapper> call, Response<LeaveCategoryWrapper> response) {
                        try {
                            // Unlike the add, edit and delete paths, the status is not checked
                            // here. A failed response has no body, so the call on the null wrapper
                            // throws, and the catch turns that into onError.
                            LeaveCategoryWrapper leaveCategoryWrapper = (LeaveCategoryWrapper) response.body();
                            // The list is null when the response holds no leave_category elements,
                            // since the wrapper marks it optional.
                            observer.onNext(leaveCategoryWrapper.getLeaveCategoryList());
                            observer.onComplete();
                        }
                        catch (Exception e)
                        {
                            observer.onError(e);
                        }
                    }
                });
            }
        });
    }

    @Override
    public Observable<List<User>> getStaff() {
        return Utils.createObservable(new Observable<List<User>>() {
            @Override
            public void subscribeActual(Observer<? super List<User>> observer) {
                List<User> users = null;

                try {
                    // Example of the ordering key: name_first 'Ann' with name_last and company
                    // NULL gives 'Ann  - ', trimmed to 'Ann'. Only company 'Acme' gives '  -
                    // Acme', trimmed to 'Acme', so it sorts among the A names.
                    QueryBuilder<User,Long> statementBuilder = GeoopApplication.dbFactory.getUsersRepository().queryBuilder();
                    // sort by "first last - company", ignoring case and stray separators
                    statementBuilder.orderByRaw("(RTRIM(LTRIM(IFNULL(name_first,'')||' '||IFNULL(name_last,'')||' - '||IFNULL(company,''),' -'),' -')) COLLATE NOCASE");
                    // The query runs within subscribeActual itself, and the database does the
                    // ordering, not Java.
                    users = statementBuilder.query();

                    // Guards the result so a successful query never emits null; an empty table
                    // yields an empty list.
                    if (users == null) {
                        users = Collections.emptyList();
                    }
                    observer.onNext(users);
                    observer.onComplete();
                } catch (SQLException e) {
                    // Only SQLException is caught here; any other exception thrown by the query
                    // leaves subscribeActual instead of reaching onError.
                    observer.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<Leave>> getUnavailibilitList() {
        return Utils.createObservable(new Observable<List<Leave>>() {
            @Override
            public void subscribeActual(Observer<? super List<Leave>> observer) {
                Call<LeaveWrapper> requestEventsCall = GeoPayApiService.IEndPoints().
                        getLeaves(
                                "leaves",
                                GeoopSession.getInstance().getLoggedUser().getUsername(),
                                GeoopSession.getInstance().getLoggedUser().getPassword()
                        );

                requestEventsCall.enqueue(new Callback<LeaveWrapper>() {

                    @Override
                    public void onFailure(Call<LeaveWrapper> call, Throwable t) {
                        observer.onError(t);
                    }

                    @Override
                    public void onResponse(Call<LeaveWrapper> call, Response<LeaveWrapper> response) {
                        try {
                            // A null body from a failed status makes the getLeaves call throw, and
                            // that reaches onError through the catch.
                            LeaveWrapper leaveWrapper = (LeaveWrapper) response.body();
                            List<Leave> leaves = new ArrayList<>();
                            // A missing leave list is replaced by an empty one, so a successful
                            // response always emits a list.
                            if(leaveWrapper.getLeaves() != null)
                            {
                                leaves = leaveWrapper.getLeaves();
                            }
                            observer.onNext(leaves);
                            observer.onComplete();
                        }
                        catch (Exception e)
                        {
                            observer.onError(e);
                        }
                    }
                });
            }
        });
    }
}
