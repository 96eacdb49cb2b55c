/*
 * Holds the four corner points of a quadrilateral, built either from Android points or from points
 * in a protobuf response, whose x and y are copied into new Android points.
 */
package com.welnolin.idcheckio.sdk.bean

import android.graphics.Point
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse
import kotlin.properties.Delegates

class Quad {
    var leftTop: Point by Delegates.notNull()
    var leftBottom: Point by Delegates.notNull()
    var rightTop: Point by Delegates.notNull()
    var rightBottom: Point by Delegates.notNull()

    /**
     * Leaves all corners unset; reading any of them, including through isEmpty or toString, throws
     * IllegalStateException until it is assigned.
     */
    constructor()

    constructor(leftTop: Point, leftBottom: Point, rightTop: Point, rightBottom: Point) {
        this.leftTop = leftTop
        this.leftBottom = leftBottom
        this.rightTop = rightTop
        this.rightBottom = rightBottom
    }

    constructor(leftTop: ZmqProtobufResponse.Point, leftBottom: ZmqProtobufResponse.Point,
                rightTop: ZmqProtobufResponse.Point, rightBottom: ZmqProtobufResponse.Point) {
        this.leftTop = Point(leftTop.x, leftTop.y)
        this.leftBottom = Point(leftBottom.x, leftBottom.y)
        this.rightTop = Point(rightTop.x, rightTop.y)
        this.rightBottom = Point(rightBottom.x, rightBottom.y)
    }

    /**
     * True only when all eight coordinates are zero.
     */
    fun isEmpty() : Boolean {
        return leftTop.x == 0 && leftTop.y == 0 &&
                leftBottom.x == 0 && leftBottom.y == 0 &&
                rightTop.x == 0 && rightTop.y == 0 &&
                rightBottom.x == 0 && rightBottom.y == 0
    }

    override fun toString(): String {
        // Prints the corners clockwise from left top, not in constructor order.
        return "lt($leftTop) rt($rightTop) rb($rightBottom) lb($leftBottom)"
    }
}
