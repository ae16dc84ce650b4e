/*
 * Implements the MFA contract over Retrofit: each method returns an Observable whose subscription
 * builds or takes a request body, enqueues a POST through MainApiService and turns the callback
 * into Rx events. A 2xx response emits its body and then completes. A non-2xx response has its
 * error body parsed as an MFAResponse and is reported as an ApiErrorException carrying the
 * server's message. Transport failures and any exception thrown while handling the response reach
 * onError unchanged. All nine methods share this callback shape and differ only in the endpoint
 * and the request and response types, and each inner Observable is passed through
 * Utils.createObservable before being returned.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.repository;

import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.retrofit2.MainApiService;
import com.jalvatra.retrofit2.mfa.request.CheckMFARequest;
import com.jalvatra.retrofit2.mfa.request.MFAEmailRequest;
import com.jalvatra.retrofit2.mfa.request.MFAEnableRequest;
import com.jalvatra.retrofit2.mfa.request.MFAMobileRequest;
import com.jalvatra.retrofit2.mfa.request.MFAOTPRequest;
import com.jalvatra.retrofit2.mfa.request.MFASaveEmailRequest;
import com.jalvatra.retrofit2.mfa.request.MFASaveMobileRequest;
import com.jalvatra.retrofit2.mfa.request.MFASwitchMethodRequest;
import com.jalvatra.retrofit2.mfa.response.ApiErrorException;
import com.jalvatra.retrofit2.mfa.response.CheckMFAResponse;
import com.jalvatra.retrofit2.mfa.response.MFAResponse;
import com.jalvatra.retrofit2.utils.JsonHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MFARepositoryContractImpl implements MFARepositoryContract {

    /**
     * Generic in T so the same parser serves both the CheckMFAResponse stream and the MFAResponse
     * streams; the error body is always read as MFAResponse, whatever the success type. When
     * parsing yields an object, the stream ends with an ApiErrorException holding the nested error
     * message. For example, a 400 whose parsed error message is "bad code" ends with an
     * ApiErrorException("bad code"). When JsonHelper returns null, the IOException is thrown to
     * the calling onResponse, whose catch hands it to onError, so an unreadable body still ends
     * the stream.
     */
    private <T> void handleApiResponseError(String responseErrorString, Observer<? super T> emitter) throws IOException {
        MFAResponse genericResponse = JsonHelper.fromString(responseErrorString, MFAResponse.class);
        if (genericResponse != null)
            emitter.onError(new ApiErrorException(genericResponse.getError().getMessage()));
        else
            throw new IOException("Unreadable error body");
    }

    @Override
    public Observable<CheckMFAResponse> checkMFA(final String mfaKey) {
        return Utils.createObservable(new Observable<CheckMFAResponse>() {
            @Override
            public void subscribeActual(Observer<? super CheckMFAResponse> emitter) {
                // The request is built inside subscribeActual, so nothing is sent until this inner
                // Observable is subscribed, and each subscription sends a new POST.
                CheckMFARequest checkMFARequest = new CheckMFARequest();
                checkMFARequest.setOtp(mfaKey);
                Callback<CheckMFAResponse> callback = new Callback<CheckMFAResponse>() {
                    @Override
                    public void onFailure(Call<CheckMFAResponse> call, Throwable t) {
                        // Retrofit calls this for transport-level failures such as no connection
                        // or a timeout; HTTP error statuses arrive in onResponse instead.
                        emitter.onError(t);
                    }

                    @Override
                    public void onResponse(Call<CheckMFAResponse> call, Response<CheckMFAResponse> response) {
                        try {
                            // isSuccessful means a 2xx status. Emitting the body and then
                            // completing gives the subscriber one item per call.
                            if (response.isSuccessful()) {
                                emitter.onNext(response.body());
                                emitter.onComplete();

                            } else {
                                // Any non-2xx status, for example 400, lands here. The error body
                                // is read fully into a string, which consumes it, and is handed to
                                // the shared parser.
                                String errorAsString = response.errorBody().string();
                                handleApiResponseError(errorAsString, emitter);
                            }
                        } catch (Exception exception) {
                            emitter.onError(exception);
                        }
                    }
                };
                // enqueue returns at once, and onResponse or onFailure fires later on Retrofit's
                // callback executor, so subscribeActual does not block.
                MainApiService.IEndPoints(MainApiService.Method.POST)
                        .checkMFA(checkMFARequest).enqueue(callback);
            }
        });
    }

    @Override
    public Observable<MFAResponse> confirmOTP(final String code) {
        return Utils.createObservable(new Observable<MFAResponse>() {
            @Override
            public void subscribeActual(Observer<? super MFAResponse> emitter) {
                MFAOTPRequest mfaotpRequest = new MFAOTPRequest();
                mfaotpRequest.setCode(code);
                Callback<MFAResponse> callback = new Callback<MFAResponse>() {
                    @Override
                    public void onFailure(Call<MFAResponse> call, Throwable t) {
                        emitter.onError(t);
                    }

                    @Override
                    public void onResponse(Call<MFAResponse> call, Response<MFAResponse> response) {
                        try {
                            if (response.isSuccessful()) {
                                emitter.onNext(response.body());
                                emitter.onComplete();
                            } else {
                                String errorAsString = response.errorBody().string();
                                handleApiResponseError(errorAsString, emitter);
                            }
                        } catch (Exception exception) {
                            emitter.onError(exception);

                        }

                    }
                };
                MainApiService.IEndPoints(MainApiService.Method.POST).submitOTPCode(mfaotpRequest)
                        .enqueue(callback);
            }
        });
    }

    @Override
    public Observable<MFAResponse> deleteMFAMethod( MFASwitchMethodRequest deleteMethodRequest) {
        return Utils.createObservable(new Observable<MFAResponse>() {
            @Override
            public void subscribeActual(Observer<? super MFAResponse> emitter) {
                Callback<MFAResponse> callback = new Callback<MFAResponse>() {
                    @Override
                    public void onFailure(Call<MFAResponse> call, Throwable t) {
                        emitter.onError(t);
                    }

                    @Override
                    public void onResponse(Call<MFAResponse> call, Response<MFAResponse> response) {
                        try {
                            if (response.isSuccessful()) {
                                emitter.onNext(response.body());
                                emitter.onComplete();

                            } else {
                                String errorAsString = response.errorBody().string();
                                handleApiResponseError(errorAsString, emitter);
                            }
                        } catch (Exception exception) {
                            emitter.onError(exception);
                        }
                    }
                };
                MainApiService.IEndPoints(MainApiService.Method.POST).deleteMFAMethod(deleteMethodRequest)
                        .enqueue(callback);
            }
        });
    }

    @Override
    public Observable<MFAResponse> enableMFA(final boolean enable) {
        return Utils.createObservable(new Observable<MFAResponse>() {
            @Override
            public void subscribeActual(Observer<? super MFAResponse> emitter) {
                MFAEnableRequest mfaEnableRequest = new MFAEnableRequest();
                mfaEnableRequest.setMfa(enable);
                Callback<MFAResponse> callback = new Callback<MFAResponse>() {
                    @Override
                    public void onFailure(Call<MFAResponse> call, Throwable t) {
                        emitter.onError(t);
                    }

                    @Override
                    public void onResponse(Call<MFAResponse> call, Response<MFAResponse> response) {
                        try {
                            if (response.isSuccessful()) {
                                emitter.onNext(response.body());
                                emitter.onComplete();
                            } else {
                                String errorAsString = response.errorBody().string();
                                handleApiResponseError(errorAsString, emitter);
                            }
                        } catch (Exception exception) {
                            emitter.onError(exception);
                        }
                    }
                };
                MainApiService.IEndPoints(MainApiService.Method.POST).enableMFA(mfaEnableRequest)
                        .enqueue(callback);
            }
        });
    }

    @Override
    public Observable<MFAResponse> saveEmailMFA( MFASaveEmailRequest mfaSaveEmailRequest) {
        return Utils.createObservable(new Observable<MFAResponse>() {
            @Override
            public void subscribeActual(Observer<? super MFAResponse> emitter) {
                Callback<MFAResponse> callback = new Callback<MFAResponse>() {
                    @Override
                    public void onFailure(Call<MFAResponse> call, Throwable t) {
                        emitter.onError(t);
                    }

                    @Override
                    public void onResponse(Call<MFAResponse> call, Response<MFAResponse> response) {
                        try {
                            if (response.isSuccessful()) {
                                emitter.onNext(response.body());
                                emitter.onComplete();

                            } else {
                                String errorAsString = response.errorBody().string();
                                handleApiResponseError(errorAsString, emitter);
                            }
                        } catch (Exception exception) {
                            emitter.onError(exception);
                        }
                    }
                };
                MainApiService.IEndPoints(MainApiService.Method.POST).saveEmailMFA(mfaSaveEmailRequest)
                        .enqueue(callback);
            }
        });
    }

    @Override
    public Observable<MFAResponse> saveMobileMFA( MFASaveMobileRequest mfaSaveMobileRequest) {
        return Utils.createObservable(new Observable<MFAResponse>() {
            @Override
            public void subscribeActual(Observer<? super MFAResponse> emitter) {
                Callback<MFAResponse> callback = new Callback<MFAResponse>() {
                    @Override
                    public void onFailure(Call<MFAResponse> call, Throwable t) {
                        emitter.onError(t);
                    }

                    @Override
                    public void onResponse(Call<MFAResponse> call, Response<MFAResponse> response) {
                        try {
                            if (response.isSuccessful()) {
                                emitter.onNext(response.body());
                                emitter.onComplete();
                            } else {
                                String errorAsString = response.errorBody().string();
                                handleApiResponseError(errorAsString, emitter);
                            }
                        } catch (Exception exception) {
                            emitter.onError(exception);
                        }
                    }
                };
                MainApiService.IEndPoints(MainApiService.Method.POST).saveMobileMFA(mfaSaveMobileRequest)
                        .enqueue(callback);
            }
        });
    }

    @Override
    public Observable<MFAResponse> switchMFAMethod(MFASwitchMethodRequest switchMethodRequest) {
        return Utils.createObservable(new Observable<MFAResponse>() {
            @Override
            public void subscribeActual(Observer<? super MFAResponse> emitter) {
                Callback<MFAResponse> callback = new Callback<MFAResponse>() {
                    @Override
                    public void onFailure(Call<MFAResponse> call, Throwable t) {
                        emitter.onError(t);
                    }

                    @Override
                    public void onResponse(Call<MFAResponse> call, Response<MFAResponse> response) {
                        try {
                            if (response.isSuccessful()) {
                                emitter.onNext(response.body());
                                emitter.onComplete();


                            } else {
                                String errorAsString = response.errorBody().string();
                                handleApiResponseError(errorAsString, emitter);
                            }
                        } catch (Exception exception) {
                            emitter.onError(exception);
                        }
                    }
                };
                MainApiService.IEndPoints(MainApiService.Method.POST).switchMFAMethod(switchMethodRequest)
                        .enqueue(callback);
            }
        });
    }

    @Override
    public Observable<MFAResponse> validateEmail(final String emailAddress) {
        return Utils.createObservable(new Observable<MFAResponse>() {
            @Override
            public void subscribeActual(Observer<? super MFAResponse> emitter) {
                MFAEmailRequest mfaEmailRequest = new MFAEmailRequest();
                mfaEmailRequest.setEmail(emailAddress);
                Callback<MFAResponse> callback = new Callback<MFAResponse>() {
                    @Override
                    public void onFailure(Call<MFAResponse> call, Throwable t) {
                        emitter.onError(t);
                    }

                    @Override
                    public void onResponse(Call<MFAResponse> call, Response<MFAResponse> response) {
                        try {
                            if (response.isSuccessful()) {
                                emitter.onNext(response.body());
                                emitter.onComplete();
                            } else {
                                String errorAsString = response.errorBody().string();
                                handleApiResponseError(errorAsString, emitter);
                            }
                        } catch (Exception exception) {
                            emitter.onError(exception);
                        }

                    }
                };
                MainApiService.IEndPoints(MainApiService.Method.POST).submitEmail(mfaEmailRequest)
                        .enqueue(callback);
            }
        });
    }

    @Override
    public Observable<MFAResponse> validateMobile(final String countryCode, final String mobile) {
        return Utils.createObservable(new Observable<MFAResponse>() {
            @Override
            public void subscribeActual(Observer<? super MFAResponse> emitter) {
                MFAMobileRequest mfaMobileRequest = new MFAMobileRequest();
                mfaMobileRequest.setCountryCode(countryCode);
                mfaMobileRequest.setMobile(mobile);

                Callback<MFAResponse> callback = new Callback<MFAResponse>() {
                    @Override
                    public void onFailure(Call<MFAResponse> call, Throwable t) {
                        emitter.onError(t);
                    }

                    @Override
                    public void onResponse(Call<MFAResponse> call, Response<MFAResponse> response) {
                        try {
                            if (response.isSuccessful()) {
                                emitter.onNext(response.body());
                                emitter.onComplete();
                            } else {
                                String errorAsString = response.errorBody().string();
                                handleApiResponseError(errorAsString, emitter);
                            }
                        } catch (Exception exception) {
                            emitter.onError(exception);
                        }

                    }
                };
                MainApiService.IEndPoints(MainApiService.Method.POST).submitMobile(mfaMobileRequest)
                        .enqueue(callback);
            }
        });
    }
}
