package com.welnolin.android.reiki.utils;

/**
 * Fields are set only in the constructors and have no setters.
 */
public class EdgeResult 
{
	private String debugMessage;
	private ResultEdgeEnum result;
	private Point topLeft;
	private Point topRight;
	private Point bottomLeft;
	private Point bottomRight;
	
	/**
	 * @param result The status result.
	 * @param debugMessage The debug message.
	 */
	public EdgeResult(ResultEdgeEnum result, String debugMessage) 
	{
		this.result = result;
		this.debugMessage = debugMessage;
		// With this constructor all four corners stay null, so callers must check them before use.
		this.topLeft = null;
		this.topRight = null;
		this.bottomLeft = null;
		this.bottomRight = null;
	}

	/**
	 * @param result The status result.
	 * @param debugMessage The debug message.
	 * @param topLeft The top left point result.
	 * @param topRight The top right point result.
	 * @param bottomLeft The bottom left point result.
	 * @param bottomRight The bottom right point result.
	 */
	public EdgeResult(ResultEdgeEnum result, String debugMessage, Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) 
	{
		this.result = result;
		this.debugMessage = debugMessage;
		// The points are stored by reference, not copied.
		this.topLeft = topLeft;
		this.topRight = topRight;
		this.bottomLeft = bottomLeft;
		this.bottomRight = bottomRight;
	}

	/** @return the point result bottom left. */
	public Point getBottomLeft() {
		return bottomLeft;
	}

	/** @return the point result bottom right. */
	public Point getBottomRight() {
		return bottomRight;
	}

	/** @return the debug message. */
	public String getDebugMessage() {
		return debugMessage;
	}

	/** @return the status result.*/
	public ResultEdgeEnum getResult() {
		return result;
	}
	
	/** @return the point result top left. */
	public Point getTopLeft() {
		return topLeft;
	}

	/** @return the point result top right. */
	public Point getTopRight() {
		return topRight;
	}
	
}
