/*
 * Turns one analytics entry, made of a key string and an integer value, into an AnalyticsParamId
 * with an optional major and minor image mode. It then renders the entry as action, label and
 * value texts for reporting. The constructor does all the parsing, picking hex or decimal key
 * rules by format version, and sets the fields once. getAction, getLabel and getValue each switch
 * on the stored id on their own, and toGAString joins the three with commas. Setting-type ids
 * carry their setting in the label and report a value of 1, while other ids report the raw value.
 */
package jp.co.dradania.exilimcore.camera.params;

import java.math.BigInteger;

/**
 * アナリティクスデータを扱う補助クラス.
 */
public class AnalyticsItem {
    private static final String TAG = AnalyticsItem.class.getSimpleName();

    /**
     * Only format version 1 uses the hex key layout parsed in the constructor; every other version
     * number falls to the decimal branch.
     */
    private static final int FORMAT_VERSION_1 = 1;
    private static final int HEX_RADIX = 16;
    /**
     * Threshold for keys that carry mode bits: a key at or above it is split into an id in the
     * upper 32 bits and a mode in the lower 32 bits. Shifted right by 32 it equals 1 << 30, the id
     * of MOVIE_MODE, so the smallest mode-carrying key is a MOVIE_MODE key with mode 0.
     */
    private static final BigInteger BIG_NUM = new BigInteger("4000000000000000", HEX_RADIX);
    /**
     * Keeps only the lower 32 bits, where the major mode sits in bits 16 to 31 and the minor mode
     * in bits 0 to 15.
     */
    private static final BigInteger LOWER_MASK = new BigInteger("00000000FFFFFFFF", HEX_RADIX);

    /**
     * Never null once the constructor returns, because fromLong returns NONE for an unmatched id;
     * unknown keys therefore end up in the "--" defaults of the getters.
     */
    private AnalyticsParamId mAnalyticsParamId;
    private int mValue;
    /**
     * Major and minor mode are set only for version 1 keys at or above BIG_NUM; for every other
     * key they stay 0.
     */
    private int mMajorMode;
    private int mMinorMode;

    /**
     * Parses jsonKey as hex when version is 1 and as decimal otherwise. A key that is not a number
     * in that base makes BigInteger or Long.parseLong throw NumberFormatException, and no item is
     * built. The value is stored unchanged whatever the key is.
     */
    public AnalyticsItem(final String jsonKey, final int value, int version) {
        switch (version) {
            case FORMAT_VERSION_1:  // アナリティクス情報のフォーマットバージョン 1
                final BigInteger bigint = new BigInteger(jsonKey, HEX_RADIX);
                // BigInteger.compareTo returns only -1, 0 or 1, so these two tests together mean
                // bigint >= BIG_NUM. BigInteger also lets a key such as 8000000000000000, which
                // exceeds Long.MAX_VALUE, be compared without overflow.
                if (bigint.compareTo(BIG_NUM) == 0 ||
                        bigint.compareTo(BIG_NUM) == 1) {
                    // モード情報ありパラメータ
                    final BigInteger paramId = bigint.shiftRight(32);
                    // Example: key 4000000000030001 gives paramId 0x40000000, which fromLong maps
                    // to MOVIE_MODE, and imageMode 0x00030001, which is split below into major
                    // 0x0003 and minor 0x0001. Key 8000000000020000 gives 0x80000000, which maps
                    // to STILL_MODE, with major 0x0002.
                    final BigInteger imageMode = bigint.and(LOWER_MASK);
                    // An upper half that matches no id, such as 0x50000000, gives NONE, but the
                    // mode fields are still filled.
                    mAnalyticsParamId = AnalyticsParamId.fromLong(paramId.longValue());
                    long mode = imageMode.longValue();
                    // The mask after the shift keeps 16 bits, so each mode lies in 0 to 0xFFFF.
                    mMajorMode = (int) ((mode >> 16) & 0x0000FFFF);
                    mMinorMode = (int) (mode & 0x0000FFFF);
                } else {
                    // モード情報無しパラメータ
                    mAnalyticsParamId = AnalyticsParamId.fromLong(bigint.longValue());
                }
                break;
            default:  // それ以外のフォーマットバージョン (キーは10進数)
                // Decimal form with no mode part: "3" maps to NUM_OF_SHOTS and "-1" to NONE, and
                // the mode fields remain 0.
                mAnalyticsParamId = AnalyticsParamId.fromLong(Long.parseLong(jsonKey));
                break;
        }
        mValue = value;
    }

    @Override
    public String toString() {
        // Only STILL_MODE and MOVIE_MODE items add the major and minor mode, each printed as four
        // lower-case hex digits, e.g. AnalyticsItem[MOVIE_MODE.0003.0001, 5].
        if (mAnalyticsParamId.isImageMode()) {
            return getClass().getSimpleName() + "[" + mAnalyticsParamId + "."
                    + String.format("%04x", mMajorMode) + "."
                    + String.format("%04x", mMinorMode) + ", " + mValue + "]";
        }
        // Ids without image mode leave out the mode fields, e.g. AnalyticsItem[AUTO_SEND, 2].
        return getClass().getSimpleName() + "[" + mAnalyticsParamId + ", " + mValue + "]";
    }

    /**
     * Google Analytics 出力用文字列に変換する.
     *
     * @return 変換された文字列
     */
    public String toGAString() {
        // Example: a RING_LIGHT item with value 3 yields "リングライト, ON_小顔, 1", and a NUM_OF_SHOTS
        // item with value 12 yields "静止画・動画撮影数, 静止画撮影数, 12".
        return getAction() + ", " + getLabel() + ", " + getValue();
    }

    /**
     * Maps the id to a category name. Related ids share one name and getLabel tells them apart.
     * NONE and LAST are the only constants without a case and get "--". Neither the value nor the
     * mode fields are read here.
     */
    public String getAction() {
        String action;
        switch (mAnalyticsParamId) {
            case COLOR_OF_SKIN:
                action = "メイクアップ";
                break;
            case AUTO_SEND:
                action = "自動送信設定";
                break;
            case NUM_OF_SHOTS:
            case NUM_OF_RECS:
            case TOTAL_SHOTS:
                action = "静止画・動画撮影数";
                break;
            case NUM_OF_TILT_SHOTS:
            case NUM_OF_TILT_FACE_DETECTION_SHOTS:
            case NUM_OF_NO_TILT_SHOTS:
            case NUM_OF_NO_TILT_FACE_DETECTION_SHOTS:
                action = "チルト撮影";
                break;
            case REC_TIME_15SEC:
            case REC_TIME_30SEC:
            case REC_TIME_1MIN:
            case REC_TIME_3MIN:
            case REC_TIME_5MIN:
            case REC_TIME_30MIN:
            case REC_TIME_MAXLEN:
                action = "動画撮影時間";
                break;
            case FACE_DETECTION_0:
            case FACE_DETECTION_1:
            case FACE_DETECTION_2:
                action = "顔検出数";
                break;
            case xxxxx1:
                action = "肌の滑らかさ";
                break;
            case xxxxx2:
                action = "肌の色";
                break;
            case xxxxx3:
                action = "顔の明るさ";
                break;
            case xxxxx4:
                action = "立体感";
                break;
            case xxxxx5:
                action = "くま消し";
                break;
            case xxxxx6:
                action = "小顔";
                break;
            case SHOOT_VERTICAL_OR_HORIZONTAL1:
            case SHOOT_VERTICAL_OR_HORIZONTAL2:
                action = "縦撮り/横撮り";
                break;
            case SHOOT_FACTOR1:
            case SHOOT_FACTOR2:
            case SHOOT_FACTOR3:
            case SHOOT_FACTOR4:
            case SHOOT_FACTOR5:
            case SHOOT_FACTOR6:
            case SHOOT_FACTOR7:
            case SHOOT_FACTOR8:
                action = "撮影要因";
                break;
            case LEGS_GRID1:
            case LEGS_GRID2:
            case LEGS_GRID3:
                action = "美脚グリッド";
                break;
            case RING_LIGHT:
                action = "リングライト";
                break;
            case CATCH_EYE:
                action = "キャッチアイ";
                break;
            case MAKEUP_ART:
                action = "メイクアップアート";
                break;
            case OFF_MOLE:
                action = "ほくろ消し";
                break;
            case ATMOSPHERE:
                action = "雰囲気";
                break;
            case ORIENTATION1:
            case ORIENTATION2:
            case ORIENTATION3:
            case ORIENTATION4:
            case ORIENTATION5:
            case ORIENTATION6:
            case ORIENTATION7:
            case ORIENTATION8:
                action = "画像方向";
                break;
            case ILLUMINATION:
                action = "イルミネーション設定";
                break;
            case NUM_WLAN_BTN_DOWN_WHILE_OFF:
            case NUM_WLAN_BTN_DOWN_WHILE_ON:
                action = "WLANボタンが押された回数";
                break;
            case MOVIE_MODE:
                action = "動画撮影モード";
                break;
            case STILL_MODE:
                action = "静止画撮影モード";
                break;
            default:
                action = "--";
                break;
        }
        return action;
    }

    /**
     * Builds the detail text. Setting-type ids turn mValue into a setting name, count and bucket
     * ids return a fixed text per id, and the two image-mode ids describe their major and minor
     * mode. A value outside a setting's listed range gives "--", except for xxxxx5 and xxxxx6,
     * which fall back to "OFF". NONE and LAST also give "--".
     */
    public String getLabel() {
        String label;
        switch (mAnalyticsParamId) {
            case COLOR_OF_SKIN:
                // COLOR_OF_SKIN, and xxxxx1 to xxxxx4 below, send the raw number as text, so value
                // 2 becomes "2".
                label = String.valueOf(mValue);
                break;
            case AUTO_SEND:
                switch (mValue) {
                    case 0:
                        label = "切";
                        break;
                    case 1:
                        label = "全送信";
                        break;
                    case 2:
                        label = "確認しながら送信";
                        break;
                    default:
                        label = "--";
                        break;
                }
                break;
            // From here to FACE_DETECTION_2, each id has one fixed label and mValue is not read;
            // the count goes out through getValue instead.
            case NUM_OF_SHOTS:
                label = "静止画撮影数";
                break;
            case NUM_OF_RECS:
                label = "動画撮影数";
                break;
            case TOTAL_SHOTS:
                label = "静止画シャッター押下回数";
                break;
            case NUM_OF_TILT_SHOTS:
                label = "チルト有り撮影数";
                break;
            case NUM_OF_TILT_FACE_DETECTION_SHOTS:
                label = "チルト有り(顔あり)撮影数";
                break;
            case NUM_OF_NO_TILT_SHOTS:
                label = "チルト無し撮影数";
                break;
            case NUM_OF_NO_TILT_FACE_DETECTION_SHOTS:
                label = "チルト無し(顔あり)撮影数";
                break;
            case REC_TIME_15SEC:
                label = "動画撮影時間15秒未満";
                break;
            case REC_TIME_30SEC:
                label = "動画撮影時間30秒未満";
                break;
            case REC_TIME_1MIN:
                label = "動画撮影時間1分未満";
                break;
            case REC_TIME_3MIN:
                label = "動画撮影時間3分未満";
                break;
            case REC_TIME_5MIN:
                label = "動画撮影時間5分未満";
                break;
            case REC_TIME_30MIN:
                label = "動画撮影時間30分未満";
                break;
            case REC_TIME_MAXLEN:
                label = "ファイルサイズ最大まで";
                break;
            case FACE_DETECTION_0:
                label = "顔検出数0";
                break;
            case FACE_DETECTION_1:
                label = "顔検出数1";
                break;
            case FACE_DETECTION_2:
                label = "顔検出数2以上";
                break;
            case xxxxx1:
            case xxxxx2:
            case xxxxx3:
            case xxxxx4:
                label = String.valueOf(mValue);
                break;
            case xxxxx5:
            case xxxxx6:
                switch (mValue) {
                    case 0:
                        label = "OFF";
                        break;
                    case 1:
                        label = "ON";
                        break;
                    // Any value other than 0 or 1 is reported as "OFF" here, not "--".
                    default:
                        label = "OFF";
                        break;
                }
                break;
            case SHOOT_VERTICAL_OR_HORIZONTAL1:
                label = "縦撮り";
                break;
            case SHOOT_VERTICAL_OR_HORIZONTAL2:
                label = "横撮り";
                break;
            case SHOOT_FACTOR1:
                label = "カメラ";
                break;
            case SHOOT_FACTOR2:
                label = "コントローラ";
                break;
            case SHOOT_FACTOR3:
                label = "スマートフォン";
                break;
            case SHOOT_FACTOR4:
                label = "インターバル";
                break;
            case SHOOT_FACTOR5:
                label = "MT撮影";
                break;
            case SHOOT_FACTOR6:
                label = "モーションリモコン撮影";
                break;
            case SHOOT_FACTOR7:
                label = "リモコン";
                break;
            case SHOOT_FACTOR8:
                label = "リスト撮影";
                break;
            case LEGS_GRID1:
                label = "OFF";
                break;
            case LEGS_GRID2:
                label = "立ち姿";
                break;
            case LEGS_GRID3:
                label = "座り姿";
                break;
            case RING_LIGHT:
                // Values 1 to 5 are the ON variants and 6 to 10 the AUTO variants in the same
                // order; 0 is OFF, and 11 or more gives "--".
                switch (mValue) {
                    case 0:
                        label = "OFF";
                        break;
                    case 1:
                        label = "ON_瑞々しい";
                        break;
                    case 2:
                        label = "ON_彫り深";
                        break;
                    case 3:
                        label = "ON_小顔";
                        break;
                    case 4:
                        label = "ON_シャドー右";
                        break;
                    case 5:
                        label = "ON_シャドー左";
                        break;
                    case 6:
                        label = "AUTO_瑞々しい";
                        break;
                    case 7:
                        label = "AUTO_彫り深";
                        break;
                    case 8:
                        label = "AUTO_小顔";
                        break;
                    case 9:
                        label = "AUTO_シャドー右";
                        break;
                    case 10:
                        label = "AUTO_シャドー左";
                        break;
                    default:
                        label = "--";
                        break;
                }
                break;
            case CATCH_EYE:
                switch (mValue) {
                    case 0:
                        label = "OFF";
                        break;
                    case 1:
                        label = "ON";
                        break;
                    default:
                        label = "--";
                        break;
                }
                break;
            case MAKEUP_ART:
                switch (mValue) {
                    case 0:
                        label = "OFF";
                        break;
                    case 1:
                        label = "HDR";
                        break;
                    case 2:
                        label = "ビビッド";
                        break;
                    case 3:
                        label = "ピンク";
                        break;
                    case 4:
                        label = "ハイキー";
                        break;
                    case 5:
                        label = "フォギー";
                        break;
                    case 6:
                        label = "フェアリー";
                        break;
                    case 7:
                        label = "ノスタルジー";
                        break;
                    default:
                        label = "--";
                        break;
                }
                break;
            case OFF_MOLE:
                switch (mValue) {
                    case 0:
                        label = "OFF";
                        break;
                    case 1:
                        label = "ON";
                        break;
                    default:
                        label = "--";
                        break;
                }
                break;
            case ATMOSPHERE:
                switch (mValue) {
                    case 0:
                        label = "標準";
                        break;
                    case 1:
                        label = "暖色1";
                        break;
                    case 2:
                        label = "暖色2";
                        break;
                    case 3:
                        label = "暖色3";
                        break;
                    case 4:
                        label = "寒色1";
                        break;
                    case 5:
                        label = "寒色2";
                        break;
                    case 6:
                        label = "寒色3";
                        break;
                    default:
                        label = "--";
                        break;
                }
                break;
            case ORIENTATION1:
                label = "静止画\u30000度";
                break;
            case ORIENTATION2:
                label = "静止画\u300090度";
                break;
            case ORIENTATION3:
                label = "静止画\u3000180度";
                break;
            case ORIENTATION4:
                label = "静止画\u3000270度";
                break;
            case ORIENTATION5:
                label = "動画\u30000度";
                break;
            case ORIENTATION6:
                label = "動画\u300090度";
                break;
            case ORIENTATION7:
                label = "動画\u3000180度";
                break;
            case ORIENTATION8:
                label = "動画\u3000270度";
                break;
            case ILLUMINATION:
                switch (mValue) {
                    case 0:
                        label = "切";
                        break;
                    case 1:
                        label = "入";
                        break;
                    case 2:
                        label = "起動のみ";
                        break;
                    case 3:
                        label = "タイマーのみ";
                        break;
                    default:
                        label = "--";
                        break;
                }
                break;
            case NUM_WLAN_BTN_DOWN_WHILE_OFF:
                label = "電源オフ時にWLANボタンを押した回数";
                break;
            case NUM_WLAN_BTN_DOWN_WHILE_ON:
                label = "起動中にWLANボタンを押した回数";
                break;
            case MOVIE_MODE:
            case STILL_MODE:
                // Both image-mode ids share this table, and 0x0002 and 0x0011 both give 標準. A
                // major mode with no case is shown as its hex code, e.g. 0x0007.
                switch (mMajorMode) {
                    case 0x0002:
                    case 0x0011:
                        label = "標準";
                        break;
                    case 0x0003:
                        label = "S";
                        break;
                    case 0x0004:
                        label = "A";
                        break;
                    case 0x0005:
                        label ="M";
                        break;
                    case 0x0006:
                        label = "BS";
                        break;
                    case 0x0012:
                        label = "パストムービー";
                        break;
                    case 0x0019:
                        label = "インスタントムービー";
                        break;
                    case 0x001e:
                        label = "DSM";
                        break;
                    default:
                        label = String.format("0x%04x", mMajorMode);
                        break;
                }
                // The minor mode is always appended. Major 0x0003 with minor 0x0001 gives
                // "S(0x0001)", and major 0x0007 with minor 0 gives "0x0007(0x0000)".
                label += "(" + String.format("0x%04x", mMinorMode) + ")";
                break;
            default:
                label = "--";
                break;
        }
        return label;
    }

    /**
     * Returns the number that goes with the action and label: 1 for the listed ids, whose setting
     * getLabel already encodes, and mValue unchanged for all others. For example, a REC_TIME_1MIN
     * item with value 4 returns 4.
     */
    public int getValue() {
        switch (mAnalyticsParamId) {
            case COLOR_OF_SKIN:
            case AUTO_SEND:
            case xxxxx1:
            case xxxxx2:
            case xxxxx3:
            case xxxxx4:
            case xxxxx5:
            case xxxxx6:
            case RING_LIGHT:
            case CATCH_EYE:
            case MAKEUP_ART:
            case OFF_MOLE:
            case ATMOSPHERE:
            case ILLUMINATION:
                // 設定値はラベル側で送るため、値は1とする
                return 1;
            // Count and bucket ids, both image-mode ids, NONE and LAST all return the stored value
            // as is.
            default:
                return mValue;
        }
    }
}
