/*
 * Integer codes 0, 1 and 2 naming the kinds of request.
 */
package pojo;

public class RequestType {

	public static final int Card = 0;
	public static final int Scan = 1;
	public static final int MapMyDevice = 2;
}
