/*
 * Process-wide entry point for converting received MOV files. create() must run before
 * getInstance(), which otherwise returns null. transcode() packs the path and flags into an Intent
 * for the conversion service. On Android O and later the Intent is queued as JobIntentService work
 * under one fixed job id; earlier releases start the service directly. showConversionErrorAlert
 * turns the error code from a conversion broadcast into an alert.
 */
package jp.co.dradania.exilimcore.media;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import jp.co.dradania.exilimcore.R;
import jp.co.dradania.exilimcore.media.service.MovTranscodeJobIntentService;
import jp.co.dradania.exilimcore.media.service.MovTranscodeService;
import jp.co.dradania.exilimcore.util.AlertUtil;

/**
 * Hands received MOV files to the transcode service, which converts one at a time.
 */
public class TranscodeManager {

    private static TranscodeManager sInstance;

    private final Context mContext;
    private final String mApplicationId;

    private TranscodeManager(Context inContext, String inApplicationId) {
        // Holding the application context keeps the singleton from retaining the activity or
        // service passed in.
        mContext = inContext.getApplicationContext();
        mApplicationId = inApplicationId;
    }

    public static void create(Context inContext, String inApplicationId) {
        // Each call replaces the previous instance.
        sInstance = new TranscodeManager(inContext, inApplicationId);
    }

    public static TranscodeManager getInstance() {
        return sInstance;
    }

    /** Converts the MOV at inPath to MP4, registers the MP4 in the gallery and deletes the MOV. */
    public void transcode(String inPath) {
        Intent intent = new Intent();
        intent.putExtra(MovTranscodeService.EXTRA_APPLICATION_ID, mApplicationId);
        intent.putExtra(MovTranscodeService.EXTRA_PATH, inPath);
        intent.putExtra(MovTranscodeService.EXTRA_REGISTER_IMAGE_TO_GALLERY, true);
        intent.putExtra(MovTranscodeService.EXTRA_DELETE_ORIGINAL_MOV, true);
        // From API 26 on, the work is enqueued under a fixed JOB_ID. Below that, the same Intent,
        // now with the service class set, starts the service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MovTranscodeJobIntentService.enqueueWork(mContext, MovTranscodeJobIntentService.class,
                    MovTranscodeJobIntentService.JOB_ID, intent);
        } else {
            intent.setClass(mContext, MovTranscodeService.class);
            mContext.startService(intent);
        }
    }

    public static void showConversionErrorAlert(FragmentActivity inActivity, String inPath, int inError) {
        int message;
        // Two error codes get specific messages; any other code, including unknown ones, shows the
        // generic failure text.
        switch (inError) {
            case MovTranscodeService.ERROR_CANT_TRANSCODE_4K_OR_FHD60:
                message = R.string.cannot_convert_4k_or_fhd60_movie;
                break;
            case MovTranscodeService.ERROR_CANT_TRANSCODE:
                message = R.string.cannot_convert_movie_no_encoder;
                break;
            default:
                message = R.string.failed_to_convert_movie;
                break;
        }
        // The alert title is the MOV's file name without its directory.
        AlertUtil.errorAlert(inActivity, new File(inPath).getName(), inActivity.getString(message));
    }
}
