/*
 * Five integer view identifiers, all assigned in the static block.
 */
package app.resourceids;

public final class EeInfoViewIds {
    public static final int amp_eeInfo_btn_copyDeviceId;
    public static final int amp_eeInfo_btn_copyUserId;
    public static final int amp_eeInfo_iv_close;
    public static final int amp_eeInfo_tv_deviceId;
    public static final int amp_eeInfo_tv_userId;

    static {
        amp_eeInfo_btn_copyDeviceId = 2131296510;
        amp_eeInfo_btn_copyUserId = 2131296511;
        amp_eeInfo_iv_close = 2131296512;
        amp_eeInfo_tv_deviceId = 2131296513;
        amp_eeInfo_tv_userId = 2131296514;
    }
}
