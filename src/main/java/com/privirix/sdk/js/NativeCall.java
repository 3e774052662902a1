/*
 * Bridges script calls to native code and sends results back. initialize binds one shared instance
 * to the web view and registers it with AdditionManager. Every event then goes through
 * handleEvent, is wrapped as JSON, and is passed to G.nativeCall.handleMethodResult in the page on
 * the UI thread. eval first looks for a public method of this class with a matching name, and only
 * hands the call to the additions if none is found. Until initialize runs, no handler is
 * registered.
 */
package com.privirix.sdk.js;

import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IAdditionEventHandle;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.xwalk.core.XWalkView;

public class NativeCall implements IAdditionEventHandle
{
	public final static String TAG = "NativeCall"; 
	private XWalkView mXWalkView = null;
	public static NativeCall instance = null;
		
	// 绑定 XWalkView 并注册事件回调（只执行一次）
	public static void initialize( XWalkView view )
	{
		QCLogger.d("NativeCall.init ");
		// Later calls are ignored, so the first view passed in stays bound.
		if( instance == null )
		{
			instance = new NativeCall();
			instance.mXWalkView = view;	
			AdditionManager.RegEventHandle( instance );		
		}
	}
	
	// js 要调用的方法
	public static void regBytes(String fileName, byte[] bytes)
	{
		AdditionManager.RegPrepareData(fileName, bytes);
	}
	
	public static void init( Map< String, String > params )
	{
		// The "init" event is raised only when every addition reports a successful start.
		boolean bSuccess = AdditionManager.initAdditions( params );
		if( bSuccess )
		{
			AdditionManager.handleEvent ( "init", 0 );
		}
	}
	
	public static void eval( String methodName, String jsonParam )
	{
		QCLogger.d("NativeCall.eval " + methodName +" args :" + jsonParam );
		
		// 解析参数
		Map< String, String> params = ToolUtil.ParseJsonToMap( jsonParam );
		
		try 
		{
			// 先执行本类的函数，找不到再交给插件
			boolean bFindMethod = false;
			// getMethods also lists inherited public methods. Each method whose name matches
			// ignoring case is invoked statically with the map as its only argument. An instance
			// method or one with another signature throws. The exception is logged, and the
			// addition fallback is skipped.
			Method[] methods = NativeCall.class.getMethods();
	        for (Method method : methods) 
	        {
	            if ( method.getName().equalsIgnoreCase(methodName) )
	            {
	            	method.invoke(null, params );
	            	bFindMethod = true;
	            }
	        }
	        if( !bFindMethod )
			{
				AdditionManager.evalAdditions( methodName, params );
			}
		} 
		catch (Exception e) 
		{
			QCLogger.w(e);
		}
	}
	
	public static int isMethodSupport( String methodName )
	{
		QCLogger.d("NativeCall.isMethodSupport " + methodName );
		int retValue = 0;
		try 
		{
			// 先判断native接口
			Method[] methods = NativeCall.class.getMethods();
	        for (Method method : methods) 
	        {
	            if ( method.getName().equalsIgnoreCase (methodName) )
	            {
	            	// A native match returns 1 immediately. Otherwise the additions decide, and an
	            	// exception leaves 0.
	            	return 1;
	            }
	        }
	        retValue = AdditionManager.IsMethodSupport( methodName );
		} 
		catch (Exception e) 
		{
			QCLogger.w(e);
		}
		return retValue;
	}
	
	@Override
	public void handleEvent( String name, int errorCode, Map< String, String > returnValue )
	{
		// The caller's map is changed in place by adding errorCode as a string.
		returnValue.put( "errorCode",String.valueOf(errorCode) );
		String resultJson = ToolUtil.ParseMapToJson( returnValue );
		
		Map< String, String > resultValue = new HashMap< String, String >();
		resultValue.put( "type", name );
		// The inner JSON is stored as a string under "result", next to "type". For example, a
		// share event becomes a type of "share" plus the encoded target and errorCode.
		resultValue.put( "result", resultJson );
		String finalJson = ToolUtil.ParseMapToJson( resultValue );
		
    	QCLogger.d("NativeCall.handleEvent :" + finalJson );
		handleMethodResult( finalJson );
	}
	
    protected void handleMethodResult( final String json) 
    {
    	// Without a bound view the result is dropped.
    	if( mXWalkView != null )
    	{
    		ToolUtil.runOnUIThread( new Runnable() 
        	{
                public void run() 
                {
                	// evaluateJavascript runs on the UI thread. The JSON text is inserted directly
                	// as the call's argument.
                	mXWalkView.evaluateJavascript("javascript:G.nativeCall.handleMethodResult("+ json + ")", null);
                }
            });
    	}
    }
}
