package com.branoro.cloud.android;

/*AUTO GEN*/
public final class R {
    public static final class string {
        public static final int unknown = 2131232479;

        public static final int errFileNotFound = 2131231140;

        public static final int errInvalidPassWord = 2131231143;

        public static final int errShareNotFound = 2131231149;
        public static final int errFileTooLarge = 2131232652;
        public static final int errFileTooSmall = 2131232653;
        public static final int errFileAlreadyExist = 2131231137;
        public static final int errFileIsNotDir = 2131231139;
        public static final int errFileAccessForbidden = 2131231136;
        public static final int errAclAccessDenied = 2131231135;
        public static final int errShareExpired = 2131231147;
        public static final int errShareWrongPassword = 2131231150;
        public static final int errShareForbidden = 2131231148;
        public static final int errShareExceedLimit = 2131231146;
        public static final int errFileParentNotFound = 2131231141;
        public static final int errFileDestDirInvalid = 2131231138;

        public static final int errUserNotLogin = 2131231153;

        public static final int errUserNotFound = 2131231152;

        public static final int errTokenNotFound = 2131231151;

        public static final int errGroupNotFound = 2131231142;

        public static final int errQuotaNotEnough = 2131231145;

        public static final int errNoQuota = 2131231144;

    }
}
