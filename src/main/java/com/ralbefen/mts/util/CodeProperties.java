package com.ralbefen.mts.util;

public class CodeProperties {

    /* 전송 성공 / 실패 코드 */
    public static String MTS_TO_XURE_SUCCESS_CODE = "010";
    public static String MTS_TO_XURE_FAIL_CODE = "020";

    /* private type 코드 */
    public static String _PRIVATE_SKT = "01";
    public static String _PRIVATE_KTF = "02";
    public static String _PRIVATE_LGT = "03";

    /* text type 코드 */
    public static String _TEXT = "00";

    /* image type 코드 */
    public static String _IMAGE_PREFIX = "1";
    public static String _IMAGE_JPEG = "10";
    public static String _IMAGE_BMP = "11";
    public static String _IMAGE_PNG = "12";
    public static String _IMAGE_SIS = "13";
    public static String _IMAGE_GIF = "14";

    /* audio type 코드 */
    public static String _AUDIO_PREFIX = "2";
    public static String _AUDIO_MA3 = "21";
    public static String _AUDIO_MA5 = "22";

    /* SKM type 코드 */
    public static String _AUDIO_SKM = "30";

    /* url type 코드 */
    public static String _URL = "40";

    /* barcode type 코드 */
    public static String _BARCODE = "41";

    /* 일반 트리거 코드 */
    public static String GENERAL_PERSONAL = "00"; // 통보메일
    public static String GENERAL_ADVERSISEMENT = "01"; // 광고메일
    public static String GENERAL_INFORMATIONAL = "02"; // 정보메일
    public static String GENERAL_AUTO = "01"; // 자동메일

    /* 성인 트리거 코드 */
    public static String ADULT_PERSONAL = "00"; // 통보메일
    public static String ADULT_ADVERSISEMENT = "01"; // 광고메일
    public static String ADULT_INFORMATIONAL = "02"; // 정보메일
    public static String ADULT_AUTO = "01"; // 자동메일
}
