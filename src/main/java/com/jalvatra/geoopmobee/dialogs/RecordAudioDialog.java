/*
 * Records microphone audio into a fixed cache file, copies it to the target path when recording
 * stops, then plays the copy back in the same dialog and reports whether a recording was saved.
 * The recorder and player each track their own status enum, and updateButtons turns those two
 * statuses into button labels, enabled flags and status text after each change. One shared Timer
 * runs a tick task that updates the progress bar and time text: every 500 ms while recording,
 * every second while playing. The activity's orientation is locked in onCreate and restored in
 * onDestroy. Both statuses, the playback position, the path and the result are saved and restored
 * across recreation.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.files.AttachmentManager;
import com.jalvatra.geoopmobee.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Lifecycle order matters: onCreate creates the timer and the cache file, onCreateView restores
 * state or reads the arguments, and onViewCreated prepares the recorder and wires the buttons.
 */
public class RecordAudioDialog extends RoboSherlockDialogFragment {


    /**
     * The int codes are what onSaveInstanceState writes and what onCreateView reads back through
     * getEnum.
     */
    public enum RecorderStatus {
        INITIAL(0), PREPARED(1), RECORDING(2),ERROR(3), RELEASED(4);
        private final int i;

        // Constructor
        RecorderStatus(int i) {

            this.i = i;
        }


        /**
         * Codes 0 to 4 map directly, and any other value falls back to RELEASED; for example, 9
         * gives RELEASED.
         */
        public static RecorderStatus getEnum(int idx) {
            switch (idx) {
                case 0:
                    return INITIAL;

                case 1:
                    return PREPARED;

                case 2:
                    return RECORDING;

                case 3:
                return ERROR;

                case 4:
                    return RELEASED;


            }
            return RELEASED;
        }

        public int toInt() {
            return this.i;
        }

    }

    /**
     * Like RecorderStatus, the int codes are what gets saved in the instance state bundle.
     */
    public enum PlayerStatus {
        IDLE(0), INITIALIZED(1), PREPARING(2), PREPARED(3), STARTED(4), STOPPED(5), PAUSED(6), COMPLETE(7), ERROR(8);
        private final int i;

        // Constructor
        PlayerStatus(int i) {

            this.i = i;
        }


        /**
         * Codes 0 to 7 map directly, and 8 or any other value, such as -1, yields ERROR.
         */
        public static PlayerStatus getEnum(int idx) {
            switch (idx) {
                case 0:
                    return IDLE;

                case 1:
                    return INITIALIZED;

                case 2:
                    return PREPARING;

                case 3:
                    return PREPARED;

                case 4:
                    return STARTED;

                case 5:
                    return STOPPED;


                case 6:
                    return PAUSED;

                case 7:
                    return COMPLETE;
                default:
                    return ERROR;

            }
        }

        public int toInt() {
            return this.i;
        }

    }

    /**
     * Pads to at least two digits, so 5 seconds prints as "05" and 42 as "42"; minutes are printed
     * unpadded beside it.
     */
    private static final DecimalFormat secondsFormatter = new DecimalFormat("##00");
    /**
     * One string that isFileTypeSupported searches by substring, not a list of separate
     * extensions.
     */
    private static final String SUPPORTED_FORMAT = ".m4a.mp3";
    @InjectView(R.id.play_pause)
    private Button play_pause;
    @InjectView(R.id.audio_note_timer)
    private TextView timer;
    @InjectView(R.id.audio_note_status)
    private TextView status;
    @InjectView(R.id.record)
    private Button record;
    @InjectView(R.id.stop)
    private Button stop;
    private int origScreenOrientation;
    @InjectView(R.id.audio_note_progress)
    private ProgressBar progress;

    private AttachmentManager attachmentManager;
    private PlayerStatus mPlayerStatus = PlayerStatus.IDLE;
    private RecorderStatus mRecorderStatus = RecorderStatus.INITIAL;
    private File mRecordingCache;
    private File mRecordingFile;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private UpdatePlayBack updatePlayBack;
    private UpdateRecording updateRecording;
    private Timer progressTimer;
    private DialogInterface.OnDismissListener dismissListener;
    private int mMediaLenght;
    private boolean stopButtonIsCancelOrDone = false;
    private int mResult;
    private int mCurrentPlayingPosition;

    /**
     * The check is a substring test after lowercasing, so ".M4A" and ".mp3" match, as does any
     * fragment of the string such as "m4a" without a dot; a null extension throws
     * NullPointerException.
     */
    public static boolean isFileTypeSupported(String extension) {
        return SUPPORTED_FORMAT.contains(extension.toLowerCase());
    }

    /**
     * The path is stored under "path" and becomes mRecordingFile in onCreateView; it is the
     * destination the cached recording is copied to.
     */
    public static RecordAudioDialog newInstance(String path) {
        Bundle args = new Bundle();
        args.putString("path", path);
        RecordAudioDialog fragment = new RecordAudioDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Everything runs in one try, so if mRecordingFile is null the path and result are not
     * written, but the finally block still calls super. The playback position is saved only while
     * a player exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("recorder_status", mRecorderStatus.toInt());
            outState.putInt("player_status", mPlayerStatus.toInt());
            if (player != null)
                outState.putInt("current_playing_position", player.getCurrentPosition());
            outState.putString("path", mRecordingFile.getAbsolutePath());
            outState.putInt("result", mResult);
        } catch (Exception e) {

        } finally {
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Picks an orientation from two flags, a landscape-shaped display and a 180 or 270 degree
     * rotation: neither gives LANDSCAPE? No: landscape alone gives LANDSCAPE, neither gives
     * REVERSE_PORTRAIT, both give REVERSE_LANDSCAPE, and rotation alone gives PORTRAIT.
     */
    public void fixRotationUsingLegacyMethods() {

        // Only code 2 counts, so a square display (code 3) is handled like portrait.
        boolean isScreenLarge3d = (getScreenDimensionsUsingWM() == 2);
        Ln.d("fat:" + isScreenLarge3d + "extra rotation:" + extraRotation());
        if (isScreenLarge3d && !extraRotation()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (!isScreenLarge3d && !extraRotation()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
        if (isScreenLarge3d && extraRotation()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
        if (!isScreenLarge3d && extraRotation()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * @return 3 for a square display, 1 for portrait, 2 for landscape
     */
    public int getScreenDimensionsUsingWM() {

        // Width and height come from the default display in its current rotation, so the same
        // device can return 1 or 2 depending on how it is held.
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        if (display.getWidth() == display.getHeight()) {

            return 3;
        } else if (display.getWidth() < display.getHeight()) {

            return 1;
        } else {

            return 2;
        }

    }


    /**
     * True for ROTATION_180 and ROTATION_270, false for ROTATION_0 and ROTATION_90.
     */
    public boolean extraRotation() {
        boolean isAltvalue;

        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();

        isAltvalue = (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270);

        return isAltvalue;

    }
    @Override
    public void onStop() {
        super.onStop();
        // Both media objects are released and both tick tasks cancelled; purge then drops the
        // cancelled tasks from the timer queue. The player is nulled so updateButtons ignores
        // player state until a new one is built, and the recorder so record() builds a new one.
        try {
            // The status fields are left as they are, so a later onViewCreated can decide from
            // mPlayerStatus whether to rebuild the player.
            if (player != null)
                player.release();
            if (recorder != null)
                recorder.release();
            recorder = null;
            if (updatePlayBack != null)
                updatePlayBack.cancel();
            if (updateRecording != null)
                updateRecording.cancel();
            progressTimer.purge();
            player = null;
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless the recorder is PREPARED. Any player is released first so playback and
     * recording never overlap. RECORDING is set and shown before the recorder starts, and any
     * exception ends in the cannot-record alert.
     */
    private void record() {
        if (mRecorderStatus == RecorderStatus.PREPARED) {
            try {

                if (player != null) {
                    player.release();
                    player = null;
                    mPlayerStatus = PlayerStatus.IDLE;
                }
                mRecorderStatus = RecorderStatus.RECORDING;
                updateButtons();
                updateRecording = new UpdateRecording(progress, timer);
                // The first tick runs with no delay, and UpdateRecording takes its start time on
                // that first tick.
                progressTimer.schedule(updateRecording, 0, 500);
                // The recorder is null after onStop, so a new one is built and prepared before
                // starting.
                if (recorder == null) {
                    setUpRecorder();
                }
                if (recorder != null)
                    recorder.start();
            } catch (Exception e) {
                bailCantRecord();
            }

        }
    }

    /**
     * The callback passed to Utils.alert finishes the whole host activity, not just this dialog.
     */
    private void bailCantRecord() {
        Utils.alert(getActivity(), "Your device cannot record audio", new Runnable() {
            @Override
            public void run() {
                getActivity().finish();
            }
        });
    }

    /**
     * ERROR is set before the alert, so updateButtons disables play when a player exists.
     */
    private void bailCantPlay() {

        mPlayerStatus = PlayerStatus.ERROR;
        updateButtons();

        Utils.alert(getActivity(), "Cannot play this audio file", new Runnable() {
            @Override
            public void run() {
                getActivity().finish();
            }
        });
    }

    /**
     * RESULT_OK after a successful save, RESULT_CANCELED after a cancel or a failed save; before
     * either, the field holds the int default 0, which is the value of RESULT_CANCELED.
     */
    public int getResult() {
        return mResult;
    }

    /**
     * A fresh recorder is prepared first, and if that fails the alert is shown and no button
     * listeners are attached.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup recorder
        if (!setUpRecorder()) {
            bailCantRecord();

        } else {
            play_pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playPause();

                }
            });
            stop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stop();

                }
            });
            progress.setProgress(0);
            record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    record();
                }
            });
            // These statuses mean a recording had been loaded before recreation, so the player is
            // rebuilt from mRecordingFile. setupPlayer resets the status to PREPARING, and the
            // prepared listener seeks to the restored position without resuming playback.
            if (mPlayerStatus == PlayerStatus.PAUSED || mPlayerStatus == PlayerStatus.STARTED ||
                    mPlayerStatus == PlayerStatus.STOPPED || mPlayerStatus == PlayerStatus.PREPARED
                    || mPlayerStatus == PlayerStatus.COMPLETE) {
                setupPlayer(mRecordingFile);
            }
            updateButtons();

        }
    }

    /**
     * @return audio encoder supported by the device
     */
    private int getAudioEncoderForDevice() {
        // Returns AAC unconditionally, which pairs with the MPEG_4 container and the .m4a cache
        // file.
        return MediaRecorder.AudioEncoder.AAC;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the orientation captured in onCreate before it was locked.
        getActivity().setRequestedOrientation(origScreenOrientation);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        attachmentManager = AttachmentManager.getInstance(getActivity().getApplicationContext());

        // The timer is created before the cache-file check so that onStop always finds a timer to
        // purge.
        progressTimer = new Timer();
        // The cache has a fixed name, so each new recording overwrites the previous cache.
        mRecordingCache = attachmentManager.createFileInExternalDir("recording_cache.m4a");
        if (mRecordingCache == null) {

            // Returning early skips the style and the orientation lock.
            bailCantRecord();
            return;
        }
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_Dialog);
        origScreenOrientation=  getActivity().getRequestedOrientation();
        // SCREEN_ORIENTATION_LOCKED keeps the current rotation, so the activity is not recreated
        // by turning the device while the dialog is open.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Saved state wins over the arguments. The path is taken from the bundle only when
        // mRecordingFile is still unset, and a missing "path" key makes new File(null) throw.
        if (savedInstanceState != null) {
            mPlayerStatus = PlayerStatus.getEnum(savedInstanceState.getInt("player_status"));
            mRecorderStatus = RecorderStatus.getEnum(savedInstanceState.getInt("recorder_status"));
            if (savedInstanceState.containsKey("current_playing_position"))
                mCurrentPlayingPosition = savedInstanceState.getInt("current_playing_position");
            if (mRecordingFile == null) {
                String path = savedInstanceState.getString("path");
                mRecordingFile = new File(path);
            }
            mResult = savedInstanceState.getInt("result");
        } else {
            Bundle args = getArguments();
            // With no arguments, mRecordingFile stays null.
            if (args != null) {
                String path = args.getString("path");
                mRecordingFile = new File(path);

            }

        }
        // Window features must be requested before the content is set, so this has to come before
        // the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        getDialog().setTitle("Audio Recorder");
        return inflater.inflate(R.layout.note_audio_fragment, container, false);
    }

    /**
     * Works in two passes: the recorder status sets the baseline, then, only while a player
     * exists, the player status overrides it. For example, after a stop() that saved a recording,
     * the recorder pass gives "Ready to record" with play disabled, and the player's PREPARED pass
     * rewrites this to "Player ready" with play enabled, while record stays enabled.
     */
    private void updateButtons() {

        switch (mRecorderStatus) {
            case PREPARED:
                record.setEnabled(true);
                stopButtonAsCancelOrDone();
                play_pause.setEnabled(false);
                status.setText("Ready to record");
                break;
            case RELEASED:
                record.setEnabled(false);

                stopButtonAsCancelOrDone();
                play_pause.setEnabled(true);
                status.setText("Record Finished");
                break;
            case RECORDING:

                stopButonAsStop();
                play_pause.setEnabled(false);
                record.setEnabled(false);
                status.setText("Recording");

                break;
            case ERROR:
                record.setEnabled(false);

                stopButtonAsCancelOrDone();
                play_pause.setEnabled(false);
                status.setText("Recorder Error");
                break;
            // The default label falls straight into INITIAL's branch.
            default:
            case INITIAL:
                record.setEnabled(false);
                stopButtonAsCancelOrDone();
                play_pause.setEnabled(false);
                status.setText("Recorder Initializing");
                break;

        }
        // With no player, only the recorder pass applies.
        if (player != null) {
            switch (mPlayerStatus) {

                case IDLE:
                    play_pause.setEnabled(false);
                    status.setText("Initializing");
                    stopButtonAsCancelOrDone();
                    break;
                case INITIALIZED:
                    play_pause.setEnabled(false);
                    stopButtonAsCancelOrDone();
                    status.setText("Initialized");
                    break;
                case PAUSED:
                    play_pause.setEnabled(true);
                    status.setText("Playback paused");
                    stopButonAsStop();
                    play_pause.setText(R.string.note_play_button);
                    play_pause.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_play, 0, 0, 0);
                    break;
                case PREPARED:
                    status.setText("Player ready");

                    stopButtonAsCancelOrDone();
                    play_pause.setEnabled(true);
                    break;
                case PREPARING:
                    play_pause.setEnabled(false);
                    stopButtonAsCancelOrDone();
                    status.setText("Loading recording");
                    break;
                case STARTED:
                    play_pause.setEnabled(true);
                    stopButonAsStop();
                    play_pause.setText("Pause");
                    // Record is disabled during playback even if the recorder pass enabled it.
                    record.setEnabled(false);
                    play_pause.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_pause, 0, 0, 0);
                    status.setText("Playing");
                    break;
                case COMPLETE:
                    play_pause.setEnabled(true);
                    stopButtonAsCancelOrDone();
                    play_pause.setText(R.string.note_play_button);
                    play_pause.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_play, 0, 0, 0);
                    status.setText("Playback finished");
                    break;
                case STOPPED:
                    play_pause.setEnabled(true);
                    stopButtonAsCancelOrDone();
                    play_pause.setText("Play");
                    play_pause.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_play, 0, 0, 0);
                    status.setText("Stopped");
                    break;
                case ERROR:
                    play_pause.setEnabled(false);
                    stopButtonAsCancelOrDone();
                    record.setEnabled(false);
                    status.setText("Player Error");
                    break;

            }
        }
    }

    /**
     * A toggle driven only by mPlayerStatus. STARTED pauses playback, and any of PAUSED, PREPARED
     * or COMPLETE starts it. Other states, such as PREPARING or STOPPED while the player is
     * re-preparing, ignore the click. Exceptions are swallowed.
     */
    private void playPause() {

        try {
            if (mPlayerStatus == PlayerStatus.STARTED) {
                mPlayerStatus = PlayerStatus.PAUSED;
                updateButtons();
                player.pause();
                // The task is cancelled and nulled so the next resume schedules a new one; a
                // cancelled TimerTask cannot be scheduled again.
                updatePlayBack.cancel();
                updatePlayBack = null;
                progressTimer.purge();
            } else if (mPlayerStatus == PlayerStatus.PAUSED || mPlayerStatus == PlayerStatus.PREPARED
                    || mPlayerStatus == PlayerStatus.COMPLETE) {
                mPlayerStatus = PlayerStatus.STARTED;
                updateButtons();
                player.start();

                // The null check keeps a second one-second tick from being scheduled on top of one
                // still running.
                if (updatePlayBack == null) {
                    updatePlayBack = new UpdatePlayBack(progress, player, timer);
                    progressTimer.schedule(updatePlayBack, 0, 1000);
                }
            }

        } catch (Exception e) {

        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling overrides any earlier RESULT_OK, so getResult reports cancelled even after a
        // successful save.
        mResult = Activity.RESULT_CANCELED;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener gets getDialog() rather than the dialog parameter, and it runs before
        // super's dismiss handling.
        if (dismissListener != null)
            dismissListener.onDismiss(getDialog());
        super.onDismiss(dialog);
    }

    /**
     * One button with two roles, chosen by the flag updateButtons sets: in cancel/done mode it
     * dismisses the dialog. In stop mode it either ends a recording or stops playback.
     */
    private void stop() {

        try {

            if (stopButtonIsCancelOrDone)
                dismiss();
            else {
                if (mRecorderStatus == RecorderStatus.RECORDING) {
                    // Order matters: stop the tick, stop and reset the recorder, copy the cache to
                    // the destination, open the player on the copy, then prepare a new recorder
                    // for the next take.
                    updateRecording.cancel();
                    progressTimer.purge();
                    recorder.stop();
                    recorder.reset();
                    mRecorderStatus = RecorderStatus.INITIAL;
                    updateButtons();
                    saveRecording();
                    setupPlayer(mRecordingFile);

                    // need to setup recorder for next recording
                    setUpRecorder();
                } else if (mPlayerStatus == PlayerStatus.STARTED || mPlayerStatus == PlayerStatus.COMPLETE) {
                    mPlayerStatus = PlayerStatus.STOPPED;

                    player.stop();

                    updateButtons();
                    player.prepareAsync();


                }
                progress.setProgress(0);

            }

        } catch (Exception e) {

        }

    }

    /**
     * Labels the button Done once a recording has been saved (RESULT_OK) and Cancel otherwise;
     * either way a click dismisses.
     */
    private void stopButtonAsCancelOrDone() {
        stopButtonIsCancelOrDone = true;
        if (mResult == Activity.RESULT_OK) {
            stop.setText(R.string.done);
            stop.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_done, 0, 0, 0);
        } else {
            stop.setText(R.string.cancel);
            stop.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_cancel_dark, 0, 0, 0);
        }
        stop.setEnabled(true);
    }

    /**
     * Clears the flag so the next click goes to the stop branch of stop().
     */
    private void stopButonAsStop() {
        stopButtonIsCancelOrDone = false;
        stop.setText(R.string.stop);
        stop.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_stop, 0, 0, 0);
        stop.setEnabled(true);
    }

    /**
     * The status is PREPARING while async preparation runs. Listeners are attached before
     * prepareAsync so the prepared callback cannot be missed. A failure here, such as
     * setDataSource failing on the path, ends in the cannot-play alert.
     */
    private void setupPlayer(File path) {

        player = new MediaPlayer();
        mPlayerStatus = PlayerStatus.PREPARING;
        updateButtons();
        try {


            player.setDataSource(path.getAbsolutePath());

            setPlayerListners();
            player.prepareAsync();


        } catch (Exception e) {

            bailCantPlay();

        }


    }

    private void setPlayerListners() {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Resets the position to 0 so a later prepare starts from the beginning, and fills
                // the bar to its max.
                mPlayerStatus = PlayerStatus.COMPLETE;
                updateButtons();
                if (updatePlayBack != null) {
                    updatePlayBack.cancel();
                    progressTimer.purge();
                    updatePlayBack = null;
                }
                progress.setProgress(progress.getMax());
                mCurrentPlayingPosition = 0;

            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The time text shows the total length for a fresh load, or the restored position
                // after recreation. For example, a length of 75500 ms gives 75500/60000 = 1 and
                // (75500/1000)%60 = 15, so "1:15".
                mMediaLenght = player.getDuration();
                if (mCurrentPlayingPosition == 0) {
                    String minutes = String.valueOf((mMediaLenght / 60000));
                    String seconds = secondsFormatter.format((mMediaLenght / 1000) % 60);
                    timer.setText(minutes + ":" + seconds);
                } else {
                    String minutes = String.valueOf((mCurrentPlayingPosition / 60000));
                    String seconds = secondsFormatter.format((mCurrentPlayingPosition / 1000) % 60);
                    timer.setText(minutes + ":" + seconds);

                }
                // The bar's max is the duration in milliseconds, matching the millisecond
                // positions that UpdatePlayBack writes.
                progress.setMax(mMediaLenght);
                progress.setProgress(mCurrentPlayingPosition);

                // Seeks to the restored position, or to 0 for a fresh recording.
                player.seekTo(mCurrentPlayingPosition);

                mPlayerStatus = PlayerStatus.PREPARED;
                updateButtons();
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                bailCantPlay();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
    }

    /**
     * Copies the cache to the destination in one channel transfer. Long.MAX_VALUE as the count
     * just means up to the end of the source. FileOutputStream truncates any existing destination
     * first. Success sets RESULT_OK, which turns the stop button into Done.
     */
    private void saveRecording() {
        try {

            FileInputStream in = new FileInputStream(mRecordingCache);
            FileOutputStream out = new FileOutputStream(mRecordingFile);
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();
            inChannel.transferTo(0, Long.MAX_VALUE, outChannel);
            in.close();
            out.close();
            mResult = Activity.RESULT_OK;
        } catch (Exception e) {
            // On failure the user is alerted, the exception is logged, and both the activity
            // result and mResult become cancelled.
            Utils.alert(getActivity(), "An error has occurred, could not save recording");
            GeoopApplication.getBugTraker().logAndSendError(e);
            getActivity().setResult(Activity.RESULT_CANCELED);
            mResult = Activity.RESULT_CANCELED;

        }
    }

    /**
     * MediaRecorder needs this call order: source, format, encoder, output file, then prepare.
     * Output always goes to the cache file. Failures are logged, set ERROR, and return false, and
     * updateButtons touches the views, so the views must already exist.
     */
    private boolean setUpRecorder() {
        try {
            //related to audio source what kind of audio source we are using;
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            /* kind of file we are going to write */
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            /* related to the quality of recording */
            recorder.setAudioEncoder(getAudioEncoderForDevice());

            recorder.setOutputFile(mRecordingCache.getAbsolutePath());
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    // A runtime recorder error only changes the status and buttons, and the
                    // recording tick keeps running.
                    mRecorderStatus = RecorderStatus.ERROR;
                    updateButtons();
                }
            });
            recorder.prepare();
            mRecorderStatus = RecorderStatus.PREPARED;
            updateButtons();
        } catch (Exception e) {

            GeoopApplication.getBugTraker().logAndSendError(e);
            mRecorderStatus = RecorderStatus.ERROR;
            updateButtons();
            return false;
        }
        return true;

    }

    /**
     * Holds one listener, so a later call replaces the earlier one; onDismiss forwards to it.
     */
    public void setOnDismisslListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;

    }

    /**
     * Runs on the Timer thread and hands UI work to Utils.postOnUI. The bar and time text update
     * only while the player is playing, and exceptions from the player calls are swallowed, so
     * that tick is skipped. For example, position 83400 ms shows "1:23".
     */
    public static class UpdatePlayBack extends TimerTask {

        private final ProgressBar progress;
        private final MediaPlayer player;
        private final TextView duration;

        public UpdatePlayBack(ProgressBar progress, MediaPlayer player, TextView duration) {
            this.progress = progress;
            this.player = player;
            this.duration = duration;
        }

        @Override
        public void run() {
            Utils.postOnUI(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (player != null && player.isPlaying()) {
                            int position = player.getCurrentPosition();
                            progress.setProgress(position);
                            String minutes = String.valueOf((position / 60000));
                            String seconds = secondsFormatter.format((position / 1000) % 60);
                            duration.setText(minutes + ":" + seconds);
                        }
                    } catch (Exception e) {
                    }
                }
            });

        }
    }

    /**
     * The bar's max is 120 seconds, so it fills at two minutes and stays full after that. Elapsed
     * time is measured on the Timer thread from the first tick, and only the view updates are
     * posted.
     */
    public static class UpdateRecording extends TimerTask {
        private final ProgressBar progress;
        private final TextView duration;

        public UpdateRecording(ProgressBar progress, TextView duration) {
            this.progress = progress;
            this.duration = duration;
            progress.setMax(120);
            progress.setProgress(0);
        }

        private Date timeStart;

        @Override
        public void run() {

            if (timeStart == null) {
                timeStart = new Date();
            }
            // For example, 125000 ms since the first tick gives durationSec 125, shown as "2:05".
            final long durationSec = ((new Date()).getTime() -
                    timeStart.getTime()) / 1000;
            final String minutes = String.valueOf(((durationSec) / 60));
            final String seconds = secondsFormatter.format((durationSec) % 60);
            Utils.postOnUI(new Runnable() {
                @Override
                public void run() {
                    progress.setProgress((int) durationSec);
                    duration.setText(minutes + ":" + seconds);
                }
            });
        }
    }
}
