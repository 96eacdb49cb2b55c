/*
 * Lists the extra parameters the SDK accepts, each tagged with a ParametersType and sometimes a
 * default value. Constants built with the one-argument constructor start with a null default.
 */
package com.welnolin.idcheckio.sdk.bean;

public enum EnumExtraParameters {
    LANGUAGE(ParametersType.LANGUAGE),
    MANUAL_BUTTON_TIMER(ParametersType.INTEGER,
            10),
    MAX_PICTURE_FILESIZE(ParametersType.FILE_SIZE),
    FEEDBACK_LEVEL(ParametersType.FEEDBACK_LEVEL,
            FeedbackLevel.ALL),
    TOKEN(ParametersType.STRING),
    ADJUST_CROP(ParametersType.BOOLEAN,
            false),
    CONFIRM_ABORT(ParametersType.BOOLEAN,
            false),
    SDK_ENVIRONMENT(ParametersType.SDK_ENVIRONMENT,
            SdkEnvironment.PROD);

    private final ParametersType type;
    /**
     * Not final, so setDefault_value can replace it; enum constants are process-wide singletons,
     * so such a change is seen by every later reader.
     */
    private       Object         default_value;

    EnumExtraParameters(ParametersType type) {
        this.type = type;
    }

    EnumExtraParameters(ParametersType type, Object default_value) {
        this.type = type;
        this.default_value = default_value;
    }

    public final Object getDefault_value() {
        return default_value;
    }

    public final ParametersType getType() {
        return type;
    }

    public final void setDefault_value(Object object) {
        this.default_value = object;
    }
}
