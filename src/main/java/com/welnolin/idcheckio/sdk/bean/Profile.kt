/*
 * Defines each scanning profile as an enum constant carrying the list of EnumParameters it
 * accepts, and for one constant the extra parameters it requires or forbids. A constant either
 * lists its parameters directly or copies another constant's list and adds to it, so each parent
 * must be declared above the constants that copy it. Callers test membership with isPresent.
 */
package com.welnolin.idcheckio.sdk.bean

enum class Profile {
    BASIC(EnumParameters.USE_HD, EnumParameters.CONFIRM_TYPE, EnumParameters.ORIENTATION),
    MRZ(BASIC,
            EnumParameters.SIDE_1_EXTRACTION,
            EnumParameters.SIDE_2_EXTRACTION,
            EnumParameters.INTEGRITY_CHECK),
    /**
     * ID ends up with seven parameters: MRZ's six (the three from BASIC, then the two extractions
     * and INTEGRITY_CHECK), followed by SCAN_BOTH_SIDES.
     */
    ID(MRZ, EnumParameters.SCAN_BOTH_SIDES),
    VEHICLE_REGISTRATION(BASIC, EnumParameters.SIDE_1_EXTRACTION),
    CREDIT_CARD(EnumParameters.CONFIRM_TYPE, EnumParameters.ORIENTATION),
    /**
     * Only LIVENESS uses the three-array constructor; every other constant leaves both
     * extra-parameter lists empty.
     */
    LIVENESS(arrayOf<EnumParameters>(EnumParameters.ORIENTATION),
            arrayOf<EnumExtraParameters>(EnumExtraParameters.TOKEN),
            arrayOf<EnumExtraParameters>()),
    OTHERS(BASIC, EnumParameters.SCAN_BOTH_SIDES),
    PHOTO(EnumParameters.CONFIRM_TYPE, EnumParameters.ORIENTATION, EnumParameters.SIDE_1_EXTRACTION, EnumParameters.SIDE_2_EXTRACTION, EnumParameters.SCAN_BOTH_SIDES, EnumParameters.INTEGRITY_CHECK);


    val extraParamsForbidden = ArrayList<EnumExtraParameters>()
    private val compatibleParameters = ArrayList<EnumParameters>()

    val extraParamsMandatory = ArrayList<EnumExtraParameters>()

    /** Takes over the compatible parameters of [profile], then adds [enumParameters]. */
    constructor(
        profile: Profile,
        vararg enumParameters: EnumParameters
    ) {
        // Property initializers run before this body, so the list already exists here; going
        // through isPresent skips repeats, and the parent's entries stay ahead of the added ones.
        for (parameter in profile.compatibleParameters) {
            if (!this.isPresent(parameter)) {
                this.compatibleParameters.add(parameter)
            }
        }
        for (parameter in enumParameters) {
            if (!this.isPresent(parameter)) {
                this.compatibleParameters.add(parameter)
            }
        }
    }

    constructor(vararg enumParameters: EnumParameters) {
        for (parameter in enumParameters) {
            if (!this.isPresent(parameter)) {
                this.compatibleParameters.add(parameter)
            }
        }
    }

    constructor(
            enumParameters: Array<EnumParameters>,
            extraParamMandatory: Array<EnumExtraParameters>,
            extraParamForbidden: Array<EnumExtraParameters>
    ) {
        for (parameter in enumParameters) {
            if (!this.isPresent(parameter)) {
                this.compatibleParameters.add(parameter)
            }
        }
        for (parameter in extraParamMandatory) {
            if (!extraParamsMandatory.contains(parameter)) {
                extraParamsMandatory.add(parameter)
            }
        }
        for (parameter in extraParamForbidden) {
            if (!extraParamsForbidden.contains(parameter)) {
                extraParamsForbidden.add(parameter)
            }
        }
    }

    fun isPresent(params: EnumParameters): Boolean {
        return this.compatibleParameters.contains(params)
    }

}
