/*
 * Holds the integer status codes passed to CBGameJniCallback: general results, login kinds,
 * payment cancel (-500) and float menu states.
 */
package com.alnebex.platform.api;

public class CBGameStatusCode
{
	public static final int SUCCESS = 0;
	public static final int FAIL = 1;
	public static final int FAIL_FORCE_CLOSE = 2;
	public static final int FAIL_FORCE_CANCEL = 3;
	
	public static final int LOGIN_ACCOUNT = 10;
	public static final int LOGIN_GUEST = 11;

    /** 充值过程中Cancel掉 */
    public static final int PAY_USER_EXIT = -500;
	
	public static final int FLOATMENU_OPEN = 50;
	public static final int FLOATMENU_HIDE = 51;
	public static final int FLOATMENU_DESTROY = 52;
}
