package com.welnolin.idcheckio.sdk.bean

import android.graphics.Color
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * [Theme] holding the colors of the SDK screens
 * @property foregroundColor color used for text (default: Black #000000)
 * @property borderColor contour color of SDK buttons (default: White #FFFFFF)
 * @property backgroundColor background color of SDK buttons (default: White #FFFFFF)
 * @property primaryColor main color used on sdk screens (default: Blue #0000DE)
 */
@Parcelize
data class Theme(val foregroundColor: Int = Color.parseColor("#FF000000"),
                 val borderColor: Int = Color.parseColor("#FFFFFFFF"),
                 val backgroundColor: Int = Color.parseColor("#FFFFFFFF"),
                 val primaryColor: Int = Color.parseColor("#0000DE")) : Parcelable
