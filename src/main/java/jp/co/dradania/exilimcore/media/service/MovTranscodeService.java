/*
 * Converts a MOV to an MP4 one request at a time, on the worker thread that IntentService
 * provides. onHandleIntent reads the path and flags, and execTask runs the transcoder and the size
 * and frame-rate checks. It then transcodes, copies metadata, optionally updates the gallery and
 * provider, and optionally deletes the input. Progress and results go out as broadcasts whose
 * action is the application ID joined to TRANSCODE, with the input path and a message kind as
 * extras.
 */
package jp.co.dradania.exilimcore.media.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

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

public class MovTranscodeService extends IntentService {

  public final static String ACTION_TRANSCODE = "TRANSCODE";

  public final static String EXTRA_APPLICATION_ID = "MovTranscodeService.APPLICATION_ID";

  public final static String EXTRA_PATH = "MovTranscodeService.PATH";

  public final static String EXTRA_DST_PATH = "MovTranscodeService.DST_PATH";

  public final static String EXTRA_DELETE_ORIGINAL_MOV = "MovTranscodeService.DELETE_ORIGINAL_MOV";

  public final static String EXTRA_REGISTER_IMAGE_TO_GALLERY = "MovTranscodeService.REGISTER_IMAGE_TO_GALLERY";

  public final static String EXTRA_MESSAGE = "MovTranscodeService.MESSAGE";

  public final static String MESSAGE_START = "START";

  public final static String MESSAGE_PROGRESS = "PROGRESS";

  public final static String MESSAGE_COMPLETE = "COMPLETE";

  public final static String MESSAGE_ERROR = "ERROR";

  public final static String EXTRA_PROGRESS = "MovTranscodeService.PROGRESS";

  public final static String EXTRA_DURATION = "MovTranscodeService.DURATION";

  public final static String EXTRA_ERROR = "MovTranscodeService.ERROR";

  /**
   * Codes sent in EXTRA_ERROR with an ERROR message: 1 for any exception, 2 when the transcoder
   * refuses the file, and 3 for 4K or 1080p near 60 fps.
   */
  public final static int ERROR_NOERROR = 0;

  public final static int ERROR_EXCEPTION = 1;

  public final static int ERROR_CANT_TRANSCODE = 2;

  public final static int ERROR_CANT_TRANSCODE_4K_OR_FHD60 = 3;

  /**
   * Builds a broadcast action: "app.id" with "TRANSCODE" gives "app.id.TRANSCODE".
   */
  public static String actionString(String applicationId, String action) {
    return applicationId + "." + action;
  }

  /**
   * Inverse of actionString: when the action begins with the ID, the ID and its dot are cut off,
   * so "app.id.TRANSCODE" gives "TRANSCODE". Any other action is returned unchanged.
   */
  public static String actionByDeletingApplicationId(String applicationId, String action) {
    if (action.startsWith(applicationId)) {
      return action.substring((applicationId + ".").length());
    } else {
      return action;
    }
  }

  private static final String TAG = MovTranscodeService.class.getSimpleName();

  /**
   * Set from the first intent carrying EXTRA_APPLICATION_ID and never replaced, since it is only
   * assigned while null.
   */
  protected String mApplicationId;

  public MovTranscodeService() {
    // The tag also names the worker thread that IntentService creates.
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String inPath = null;
      try {
        if (mApplicationId == null) {
          mApplicationId = intent.getStringExtra(EXTRA_APPLICATION_ID);
        }
        inPath = intent.getStringExtra(EXTRA_PATH);
        // Missing flags default to false, so the original is kept and nothing is registered.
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
      MovTranscoder transcoder = new MovTranscoder(inPath, new MovTranscoder.ProgressCallback() {
        @Override
        public void onProgress(double progress) {
          // Transcoding covers 0 to 0.8 of the reported progress: a callback of 0.25 is sent as
          // 0.2.
          broadcastProgress(inPath, progress * 0.8);
        }
      });
      if (transcoder.canTranscode()) {
        if (canTranscodeFile(inPath)) {
          broadcastStart(inPath);
          String tmpPath = transcoder.transcode();
          File dst = MovTranscoder.calcNewFile(inPath, "mp4");
          // Clears any earlier file at the output path before the metadata step or the rename
          // writes there.
          dst.delete();
          String dstPath = dst.getPath();
          try {
            new Mp4MetaDataEditor(inPath, tmpPath, dstPath, transcoder.getCreationTime(), 500, new Mp4MetaDataEditor.ProgressCallback() {
              @Override
              public void onProgress(double progress) {
                // Metadata editing covers 0.8 to 1.0: its 0.5 is sent as 0.5 * 0.2 + 0.8 = 0.9.
                broadcastProgress(inPath, progress * 0.2 + 0.8);
              }
            }).edit();
          } catch (Exception e) {
            Log.w(TAG, "Exception caught when edit meta data: " + e);
            e.printStackTrace();
            // Fallback when editing fails: the temp file, as transcoded, becomes the output. The
            // task aborts only if this rename fails.
            if (!new File(tmpPath).renameTo(dst)) {
              throw new IOException("Can't rename " + tmpPath + " to " + dstPath);
            }
          }
          if (registerImage) {
            Date creationTime = transcoder.getCreationTime();
            Log.i(TAG, "MOV CreationTime: " + creationTime);
            registerImageToGallery(inPath, dstPath, creationTime);
            Log.i(TAG, "MediaMetadataRetrieverUtil.findCreationTime: " + MediaMetadataRetrieverUtil.findCreationTime(dstPath));
          }
          // Final progress is sent after registration and before cleanup and the COMPLETE
          // broadcast.
          broadcastProgress(inPath, 1);
          transcoder.removeDstFile();
          if (deleteOriginal) {
            new File(inPath).delete();
          }
          // The duration extra is in milliseconds, cut from microseconds by integer division:
          // 5,999,999 us gives 5999.
          broadcastComplete(inPath, dstPath, transcoder.getDurationUs() / 1000L);
        } else {
          Log.w(TAG, "Can't transcode: 4K or FHD60");
          broadcastError(inPath, ERROR_CANT_TRANSCODE_4K_OR_FHD60);
        }
      } else {
        Log.w(TAG, "Can't transcode.");
        broadcastError(inPath, ERROR_CANT_TRANSCODE);
      }
      // Reached after success and after both refusals, so removeDstFile runs on each of those
      // paths. A thrown exception skips it.
      transcoder.removeDstFile();
    }
  }

  /**
   * Only two sizes can be refused: 3840x2160 always, and 1920x1080 when the frame rate of its
   * first video track floors to 59. Other sizes return true without parsing the atoms.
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
      // Takes the first trak whose minf contains vmhd, the video media header, and reads that
      // trak's stbl and mdhd.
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
            // The rate is time-scale units per second over units per frame from the first stts
            // entry: 60000 / 1001 = 59.94 floors to 59 and is refused, while 24000 / 1001 = 23.98
            // passes. Missing atoms leave 0, which passes.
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
   * Registers the output as a video/mp4 entry under its file name and creation time, and has
   * ImageInserter update it and register a thumbnail. The URI from insert goes to the provider
   * update.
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
   * Rows whose file_path contains the input path without extension, followed by a dot, get the new
   * path and URI. A null URI updates nothing.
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
        String[] args = {"%" + escapeLike(base) + ".%"};
        int rows = getContentResolver().update(ImagePushProvider.getContentURI(), values,
            "file_path LIKE ? ESCAPE '\\'", args);
        Log.d(TAG, "Did update " + rows + "rows");
      }
    }
  }

  /**
   * Escapes LIKE wildcards for the ESCAPE '\' clause. Backslashes are doubled first so the escapes
   * added afterward are not doubled again: "a_b%" becomes "a\_b\%".
   */
  static String escapeLike(String s) {
    return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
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
   * Every broadcast carries the shared action plus the input path and message kind; the other
   * broadcast methods add only their own extra.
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
