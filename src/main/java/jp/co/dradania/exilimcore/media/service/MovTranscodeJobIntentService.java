/*
 * Converts a MOV to an MP4 as queued background work. onHandleWork reads the input path and flags
 * from the intent, and execTask then checks the transcoder and the frame size and rate. It
 * transcodes to a temporary file, copies metadata into an mp4 output, optionally registers it with
 * the gallery and updates image-push provider rows, and may delete the original. Each step is
 * reported by broadcasts whose action is the application ID, a dot and TRANSCODE, carrying the
 * input path and a message kind.
 */
package jp.co.dradania.exilimcore.media.service;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import jp.co.dradania.exilimcore.camera.imagepush.ImageInserter;
import jp.co.dradania.exilimcore.camera.imagepush.ImagePushProvider;
import jp.co.dradania.exilimcore.media.MovTranscoder;
import jp.co.dradania.exilimcore.media.Mp4MetaDataEditor;
import jp.co.dradania.exilimcore.media.atom.Atom;
import jp.co.dradania.exilimcore.media.atom.AtomParser;
import jp.co.dradania.exilimcore.media.atom.ContainerAtom;
import jp.co.dradania.exilimcore.media.atom.MdhdAtom;
import jp.co.dradania.exilimcore.media.atom.SttsAtom;
import jp.co.dradania.exilimcore.util.FileUtil;
import jp.co.dradania.exilimcore.util.MediaMetadataRetrieverUtil;

public class MovTranscodeJobIntentService extends JobIntentService {

  public static final int JOB_ID = 101;

  /**
   * Every key, message and error code below aliases the MovTranscodeService value, so both
   * services broadcast identical intents.
   */
  public final static String ACTION_TRANSCODE = MovTranscodeService.ACTION_TRANSCODE;

  public final static String EXTRA_APPLICATION_ID = MovTranscodeService.EXTRA_APPLICATION_ID;

  public final static String EXTRA_PATH = MovTranscodeService.EXTRA_PATH;

  public final static String EXTRA_DST_PATH = MovTranscodeService.EXTRA_DST_PATH;

  public final static String EXTRA_DELETE_ORIGINAL_MOV = MovTranscodeService.EXTRA_DELETE_ORIGINAL_MOV;

  public final static String EXTRA_REGISTER_IMAGE_TO_GALLERY = MovTranscodeService.EXTRA_REGISTER_IMAGE_TO_GALLERY;

  public final static String EXTRA_MESSAGE = MovTranscodeService.EXTRA_MESSAGE;

  public final static String MESSAGE_START = MovTranscodeService.MESSAGE_START;

  public final static String MESSAGE_PROGRESS = MovTranscodeService.MESSAGE_PROGRESS;

  public final static String MESSAGE_COMPLETE = MovTranscodeService.MESSAGE_COMPLETE;

  public final static String MESSAGE_ERROR = MovTranscodeService.MESSAGE_ERROR;

  public final static String EXTRA_PROGRESS = MovTranscodeService.EXTRA_PROGRESS;

  public final static String EXTRA_DURATION = MovTranscodeService.EXTRA_DURATION;

  public final static String EXTRA_ERROR = MovTranscodeService.EXTRA_ERROR;

  public final static int ERROR_NOERROR = MovTranscodeService.ERROR_NOERROR;

  public final static int ERROR_EXCEPTION = MovTranscodeService.ERROR_EXCEPTION;

  public final static int ERROR_CANT_TRANSCODE = MovTranscodeService.ERROR_CANT_TRANSCODE;

  public final static int ERROR_CANT_TRANSCODE_4K_OR_FHD60 = MovTranscodeService.ERROR_CANT_TRANSCODE_4K_OR_FHD60;

  public static String actionString(String applicationId, String action) {
    return MovTranscodeService.actionString(applicationId, action);
  }

  public static String actionByDeletingApplicationId(String applicationId, String action) {
    return MovTranscodeService.actionByDeletingApplicationId(applicationId, action);
  }

  private static final String TAG = MovTranscodeJobIntentService.class.getSimpleName();

  /**
   * Taken from the first intent that carries it and kept for later work, since it is only assigned
   * while null. It forms the action of every broadcast.
   */
  protected String mApplicationId;

  @Override
  protected void onHandleWork(Intent intent) {
    if (intent != null) {
      String inPath = null;
      try {
        if (mApplicationId == null) {
          mApplicationId = intent.getStringExtra(EXTRA_APPLICATION_ID);
        }
        inPath = intent.getStringExtra(EXTRA_PATH);
        // Both flags default to false when the extras are absent.
        execTask(inPath, intent.getBooleanExtra(EXTRA_DELETE_ORIGINAL_MOV, false), intent.getBooleanExtra(EXTRA_REGISTER_IMAGE_TO_GALLERY, false));
      } catch (Exception e) {
        Log.w(TAG, "Exception caught in onHandleIntent" + e);
        e.printStackTrace();
        broadcastError(inPath, ERROR_EXCEPTION);
      }
    }
  }

  private void execTask(String inPath, boolean deleteOriginal, boolean registerImage) throws IOException {
    if (inPath != null) {
      // Transcoder progress is scaled into the first 80% of the reported range: 0.5 from the
      // transcoder is broadcast as 0.4.
      MovTranscoder transcoder = new MovTranscoder(inPath, progress -> broadcastProgress(inPath, progress * 0.8));
      if (transcoder.canTranscode()) {
        if (canTranscodeFile(inPath)) {
          broadcastStart(inPath);
          String tmpPath = transcoder.transcode();
          // calcNewFile with "mp4" names the output, and any existing file at that path is deleted
          // before it is written.
          File dst = MovTranscoder.calcNewFile(inPath, "mp4");
          dst.delete();
          String dstPath = dst.getPath();
          try {
            // The editor is given the input, the transcoded temp path and dstPath, and its
            // progress fills the last 20% of the range: its 0.5 becomes 0.5 * 0.2 + 0.8 = 0.9.
            new Mp4MetaDataEditor(inPath, tmpPath, dstPath, transcoder.getCreationTime(), 500,
                (progress) -> broadcastProgress(inPath, progress * 0.2 + 0.8)
            ).edit();
          } catch (Exception e) {
            Log.w(TAG, "Exception caught when edit meta data: " + e);
            e.printStackTrace();
            // If editing fails, the temp file is renamed into place so a file still exists at
            // dstPath. Only a failed rename aborts the task.
            if (!new File(tmpPath).renameTo(dst)) {
              throw new IOException("Can't rename " + tmpPath + " to " + dstPath);
            }
          }
          if (registerImage) {
            Date creationTime = transcoder.getCreationTime();
            Log.i(TAG, "MOV CreationTime: " + creationTime);
            registerImageToGallery(inPath, dstPath, creationTime);
            // Reads the creation time back from the written file, for the log only.
            Log.i(TAG, "MediaMetadataRetrieverUtil.findCreationTime: " + MediaMetadataRetrieverUtil.findCreationTime(dstPath));
          }
          // Sent after gallery registration, so receivers see 1.0 only once registration has run.
          broadcastProgress(inPath, 1);
          transcoder.removeDstFile();
          if (deleteOriginal) {
            new File(inPath).delete();
          }
          // Duration is converted from microseconds to milliseconds by integer division:
          // 12,345,678 us becomes 12345.
          broadcastComplete(inPath, dstPath, transcoder.getDurationUs() / 1000L);
        } else {
          Log.w(TAG, "Can't transcode: 4K or FHD60");
          broadcastError(inPath, ERROR_CANT_TRANSCODE_4K_OR_FHD60);
        }
      } else {
        Log.w(TAG, "Can't transcode.");
        broadcastError(inPath, ERROR_CANT_TRANSCODE);
      }
      // Runs after every branch, so both refusal paths also call removeDstFile; on success it is
      // the second call. An exception thrown above skips it.
      transcoder.removeDstFile();
    }
  }

  /**
   * Refuses 3840x2160 outright, and refuses 1920x1080 when its frame rate floors to 59. Every
   * other size passes without parsing the file. The rate comes from the first video track: its
   * mdhd time scale divided by the first stts sample duration.
   */
  private boolean canTranscodeFile(String inPath) throws IOException {
    MediaMetadataRetrieverUtil.VideoSize videoSize = MediaMetadataRetrieverUtil.extractVideoSize(inPath);
    Log.d(TAG, "VideoSize: " + videoSize.width + " x " + videoSize.height);
    boolean canTranscode = true;
    if (videoSize.width == 3840 && videoSize.height == 2160) {
      Log.w(TAG, "\"" + inPath + "\" is 4K");
      canTranscode = false;
    } else if (videoSize.width == 1920 && videoSize.height == 1080) {
      ContainerAtom trak = null;
      ContainerAtom stbl = null;
      MdhdAtom mdhd = null;

      AtomParser atomParser = new AtomParser(inPath);
      ContainerAtom rootAtom = atomParser.parse();
      ContainerAtom moov = (ContainerAtom) rootAtom.findByType(Atom.TYPE_moov);
      List<Atom> children = moov.getChildren();
      // Stops at the first trak whose minf holds a vmhd, the video media header, so non-video
      // tracks are passed over.
      for (Atom child : children) {
        if (child.isEqualToType(Atom.TYPE_trak)) {
          trak = (ContainerAtom) child;
          ContainerAtom mdia = (ContainerAtom) trak.findByType(Atom.TYPE_mdia);
          ContainerAtom minf = (ContainerAtom) mdia.findByType(Atom.TYPE_minf);
          if (minf.findByType(Atom.TYPE_vmhd) != null) {
            stbl = (ContainerAtom) minf.findByType(Atom.TYPE_stbl);
            mdhd = (MdhdAtom) mdia.findByType(Atom.TYPE_mdhd);
            break;
          }
        }
      }
      // Stays 0 when no video track, stts or stts entry is found, and 0 does not floor to 59, so
      // such a file is allowed.
      float frameRate = 0;
      if (stbl != null && mdhd != null) {
        int timeScale = mdhd.getTimeScale();
        Log.d(TAG, "TimeScale: " + timeScale);
        SttsAtom stts = (SttsAtom) stbl.findByType(Atom.TYPE_stts);
        if (stts != null) {
          List<SttsAtom.TimeToSample> timeToSamples = stts.getTimeToSamples();
          if (timeToSamples != null && timeToSamples.size() > 0) {
            SttsAtom.TimeToSample timeToSample = timeToSamples.get(0);
            Log.d(TAG, "TimeToSample.sampleDuration: " + timeToSample.sampleDuration);
            // Example: a time scale of 60000 over a sample duration of 1001 gives 59.94 fps, which
            // floors to 59 and is refused. 30000 over 1001 gives 29.97 and passes.
            frameRate = (float) timeScale / (float) timeToSample.sampleDuration;
          }
        }
      }
      Log.d(TAG, "FPS: " + frameRate);
      if (Math.floor(frameRate) == 59.0) {
        Log.w(TAG, "\"" + inPath + "\" is FHD60");
        canTranscode = false;
      }
    }
    return canTranscode;
  }

  /**
   * Inserts the MP4 as video/mp4 under its file name and creation time, updates it and registers a
   * thumbnail through ImageInserter, then points provider rows at the returned URI.
   */
  private void registerImageToGallery(String inPath, String outPath, Date creationTime) {
    final String mime = "video/mp4";

    Log.d(TAG, "registerImageToGallery(" + creationTime + ")");

    File dstFile = new File(outPath);
    ImageInserter inserter = new ImageInserter(this, dstFile.getName(), dstFile, mime, null, creationTime);
    Uri uri = inserter.insert();
    inserter.update();
    inserter.registThumbnail();

    updateImagePushProviderColumns(inPath, outPath, uri);
  }

  /**
   * Points provider rows at the new file and its media URI. Matching is by substring: for
   * "/d/A001.MOV" the pattern is "%/d/A001.%", with LIKE wildcards in the path matched literally.
   * Nothing is updated when insert returned null.
   */
  private void updateImagePushProviderColumns(String inPath, String outPath, Uri uri) {
    if (uri != null) {
      Log.d(TAG, "updateImagePushProviderColumns(" + inPath + ", " + outPath + ", " + uri + ")");
      ContentValues values = new ContentValues();
      values.put("file_path", outPath);
      values.put("uri", uri.toString());
      if (values.size() > 0) {
        String base = FileUtil.stringByDeletingPathExtension(inPath);
        Log.d(TAG, "Will query with file_path like \"" + base + "\"");
        String[] args = {"%" + MovTranscodeService.escapeLike(base) + ".%"};
        int rows = getContentResolver().update(ImagePushProvider.getContentURI(), values,
            "file_path LIKE ? ESCAPE '\\'", args);
        Log.d(TAG, "Did update " + rows + "rows");
      }
    }
  }

  private void broadcastStart(String path) {
    sendBroadcast(intentWithPath(path, MESSAGE_START));
  }

  private void broadcastComplete(String path, String dst, long duration) {
    Intent intent = intentWithPath(path, MESSAGE_COMPLETE);
    intent.putExtra(EXTRA_DST_PATH, dst);
    intent.putExtra(EXTRA_DURATION, duration);
    sendBroadcast(intent);
  }

  private void broadcastProgress(String path, double progress) {
    Intent intent = intentWithPath(path, MESSAGE_PROGRESS);
    intent.putExtra(EXTRA_PROGRESS, progress);
    sendBroadcast(intent);
  }

  private void broadcastError(String path, int errorCode) {
    Intent intent = intentWithPath(path, MESSAGE_ERROR);
    intent.putExtra(EXTRA_ERROR, errorCode);
    sendBroadcast(intent);
  }

  /**
   * Every broadcast shares this action and carries the input path and message kind, so a receiver
   * can filter by action and dispatch on EXTRA_MESSAGE.
   */
  private Intent intentWithPath(String path, String message) {
    Intent intent = new Intent(actionString(ACTION_TRANSCODE));
    intent.putExtra(EXTRA_PATH, path);
    intent.putExtra(EXTRA_MESSAGE, message);
    return intent;
  }

  private String actionString(String str) {
    return actionString(mApplicationId, str);
  }

}
