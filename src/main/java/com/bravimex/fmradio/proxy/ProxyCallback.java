/*
 * Receiver for proxy events, each delivered as a Bundle keyed by these strings.
 */
package com.bravimex.fmradio.proxy;

import android.os.Bundle;

public interface ProxyCallback {

	/**
	 * ProxyCompatible reads this key as an int command code when logging.
	 */
	public static final String S_P_CMD_WHAT = "s_p_cmd_what";
	public static final String S_P_CMD_ARG1 = "s_p_cmd_arg1";
	public static final String S_P_CMD_ARG2 = "s_p_cmd_arg2";
	public static final String S_P_CMD_ARG3 = "s_p_cmd_arg3";
	public static final String S_P_CMD_ARG4 = "s_p_cmd_arg4";
	public static final String S_P_CMD_ARG5 = "s_p_cmd_arg5";

	void callback(Bundle b);

}
