/*
 * Constants carry no explicit values, so ordinals follow declaration order, starting with SUCCESS
 * at 0.
 */
package com.privirix.sdk;

/**
 * 
 * 定义服务返回值
 *
 */
public enum QCErrorCode {
	SUCCESS, 
	SYSTEM_ERROR, 
	ParamsLack,
	CanelOperation,
	ShareFail,
	ParamsNotify,
	NoExiterProvide,
	Exit,
	LogOut
	
}
