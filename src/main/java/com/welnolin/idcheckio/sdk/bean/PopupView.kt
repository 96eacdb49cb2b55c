package com.welnolin.idcheckio.sdk.bean

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import kotlin.properties.Delegates

/**
 * [Internal] Pop-up view
 * @property popupId Popup ID
 * @property fieldList List of [Field] (view's items)
 * @property okButtonAction OK button action
 * @property koButtonAction KO button action
 * @property cllp [ConstraintLayout.LayoutParams] on layout param
 */
class PopupView {
    /**
     * By default, value is read as a resource and the field is visible; verticalBias, when set, is
     * the view's vertical bias in the popup's ConstraintLayout.
     */
    data class Field(val id: Int, val fieldsType: FieldsType? = null, val value: Any? = null, val valueType: ValueType = ValueType.RESSOURCE, val color: Int? = null, val alpha: Float? = null, val visibility: Int = View.VISIBLE, val verticalBias: Float? = null)

    /**
     * Delegates.notNull throws IllegalStateException if read before assignment, so set popupId,
     * both actions and cllp before use.
     */
    var popupId: Int by Delegates.notNull()
    var fieldList: MutableList<Field> = mutableListOf()
    var okButtonAction: SdkAction by Delegates.notNull()
    var koButtonAction: SdkAction by Delegates.notNull()
    var cllp: ConstraintLayout.LayoutParams by Delegates.notNull()

    enum class ValueType {
        RESSOURCE,
        BITMAP,
        STRING
    }

    enum class FieldsType {
        BUTTON,
        TEXT,
        IMAGE,
    }
}
