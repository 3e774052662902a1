/*
 * Connects the host SDK's auth, purchase and event-recording interfaces to the UC game SDK, and
 * reports each outcome through AdditionManager.handleEvent under the names "init", "auth" and
 * "purchase". onCreate reads its settings from manifest data into fields and then starts
 * initialisation. A purchase is first registered through PurchaseUtil.PrePurchase, and on success
 * it is charged through the UC pay dialog. Most UC SDK calls are posted to the UI thread, so their
 * results arrive later through callbacks. The static loginInfo, recorded by a "login" event,
 * supplies the role name used when charging.
 */
package com.privirix.sdk.uc;

import android.os.Bundle;
import android.util.Log;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCAddition;
import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IAuthSupport;
import com.privirix.sdk.addition.IDataAnalyzeSupport;
import com.privirix.sdk.addition.IPurchaseSupport;
import com.privirix.sdk.addition.purchase.PrePurchaseHandler;
import com.privirix.sdk.addition.purchase.PurchaseItem;
import com.privirix.sdk.addition.purchase.PurchaseTransaction;
import com.privirix.sdk.addition.purchase.PurchaseUtil;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class UCDelegate extends QCAddition implements IAuthSupport, IPurchaseSupport, IDataAnalyzeSupport {
	/**
	 * Parsed from manifest data in onCreate and passed to GameParamInfo on every init.
	 */
	private int cpID;
	private int gameID;
	private UCOrientation orientation;
	private boolean debug = false;
	/**
	 * Set true by each ucSdkLogin and cleared by the first success it reports, so one login
	 * reports "auth" success at most once, even when the callback fires with code 0 and later with
	 * -600.
	 */
	private boolean canReturnAuthInfo;
	/**
	 * Static and set in onCreate; charge uses it as the payment notify URL.
	 */
	private static String NotifyURL;
	/**
	 * Holds the whole argument map of the last "login" event by reference, and is null until that
	 * event; purchase falls back to the role id while it is null.
	 */
	private static Map<String, String> loginInfo;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		NotifyURL = ToolUtil.FindManifestData("UC_NOTIFYURL");
		String cpid = ToolUtil.FindManifestData("UC_CPID");
		String gameid = ToolUtil.FindManifestData("UC_GAMEID");
		// Integer.parseInt throws NumberFormatException if either value is absent or non-numeric,
		// so onCreate stops before ucSdkInit runs.
		cpID = Integer.parseInt(cpid);
		gameID = Integer.parseInt(gameid);
		
		String orientate = ToolUtil.FindManifestData("UC_ORIENTATION");
		// Only "PORTRAIT", in any case, gives portrait; any other value, including an absent one,
		// gives landscape.
		orientation = "PORTRAIT".equalsIgnoreCase(orientate)?UCOrientation.PORTRAIT:UCOrientation.LANDSCAPE;
		
		String isDebug = ToolUtil.FindManifestData("DEBUG");
		debug = "true".equalsIgnoreCase(isDebug);
		// Initialisation runs later on the UI thread, and its result is reported as the "init"
		// event.
		ucSdkInit();
		PurchaseUtil.init();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Called directly on the caller's thread, unlike ucSdkDestoryFloatButton, which posts to
        // the UI thread.
        UCGameSDK.defaultSDK().destoryFloatButton(ToolUtil.currentActivity);
    }

	
	@Override
	public void purchase(Map<String, String> arguments) {
		String account = "";
	    if (arguments.containsKey("account")) {
	    	account = arguments.get("account");
	    }
	    String role = "";
	    if (arguments.containsKey("role")) {
	    	role = arguments.get("role");
	    }
	    String server = "";
	    if (arguments.containsKey("server")) {
	    	server = arguments.get("server");
	    }
	    String itemType = "";
		if (arguments.containsKey("type")) {
			itemType = arguments.get("type");
		}
		String itemCount = "";
		if (arguments.containsKey("count")) {
			itemCount = arguments.get("count");
		}
		// The 36-character UUID loses its four dashes, which leaves a 32-character client order
		// id.
		String preOrder = UUID.randomUUID().toString();
		preOrder = preOrder.replace("-", "");
		String channel = "uc";
		// Read without a containsKey check, so it is null when absent.
		String platform = arguments.get("platform");
	    // type and count must be decimal integers, because their empty-string defaults make
	    // parseInt throw.
	    PurchaseItem purchaseItem = PurchaseUtil.findPurchase(Integer.parseInt(itemType), Integer.parseInt(itemCount));
	    if (purchaseItem == null) {
			// An item that PurchaseUtil cannot find is reported as SYSTEM_ERROR and nothing is
			// charged.
			AdditionManager.handleEvent("purchase", QCErrorCode.SYSTEM_ERROR.ordinal());
			return;
	    }
		PurchaseTransaction transaction = new PurchaseTransaction(account, role, server, preOrder, purchaseItem);
	    PurchaseUtil.PrePurchase(platform, channel, transaction, new PrePurchaseHandler() {
			@Override
		    public void handle(int code, PurchaseTransaction transaction) {
		        try {
		        	QCLogger.d("Precharge code = " + code);
		    		// A failing pre-purchase code is passed to the host unchanged.
		    		if (code != QCErrorCode.SUCCESS.ordinal()) {
		    			AdditionManager.handleEvent("purchase", code);
		    		} else {
		    			// The pay dialog opens only after the pre-purchase succeeds; charge uses
		    			// the role id when no role name is known.
		    			charge(transaction.role, loginInfo == null ? null : loginInfo.get("role_name"), transaction);
		    		}
		        } catch (Exception e) {
		            QCLogger.w(e);
		        }
			}
	    });
	}

	public void requestQuitGame(Map<String, String> arguments) {
		// The arguments are ignored; the UC exit flow is shown on the UI thread.
		ToolUtil.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				ucSdkExit();
			}
		});
	}
	
	public void charge(final String role, final String roleName, final PurchaseTransaction transaction) {
		ToolUtil.runOnUIThread(new Runnable() {
			@Override
		    public void run() {
		        try {
		            PaymentInfo order = new PaymentInfo();
		            order.setRoleId(role);
		            order.setRoleName(roleName==null?role:roleName);
		            // The item price string becomes the amount; a non-numeric price throws and is
		            // caught below as SYSTEM_ERROR.
		            order.setAmount(Float.parseFloat(transaction.item.price));
		            order.setNotifyUrl(NotifyURL);
		            order.setTransactionNumCP(transaction.preOrder);
		            
	                UCGameSDK.defaultSDK().pay(ToolUtil.currentActivity, order, 
	                		new UCCallbackListener<OrderInfo>() {
							@Override
							public void callback(int code, OrderInfo orderInfo) {
					            // Only code 0 reports success, with the transaction's order, item
					            // type, amount and price.
					            if (code == 0) {
					            	AdditionManager.handleEvent("purchase", QCErrorCode.SUCCESS.ordinal(), 
					            			"order", transaction.order, 
					            			"type", String.valueOf(transaction.item.type), 
					            			"amount", String.valueOf(transaction.item.amount),
					            			"price", String.valueOf(transaction.item.price), 
					            			"channel", "uc");
					            } else if (code == -10){
					            	// Code -10 re-runs initialisation before reporting the
					            	// purchase as cancelled.
					            	ucSdkInit();
					            	AdditionManager.handleEvent("purchase", QCErrorCode.CanelOperation.ordinal());
					            } else {
					            	// Every other nonzero code is also reported to the host as a
					            	// cancellation.
					            	AdditionManager.handleEvent("purchase", QCErrorCode.CanelOperation.ordinal());
					            }
							}
					});
		        } catch (Exception e) {
		            QCLogger.w(e);
		            AdditionManager.handleEvent("purchase", QCErrorCode.SYSTEM_ERROR.ordinal());
		        }
			}
	    });
	}
	
	@Override
	public void auth(Map<String, String> arguments) {
		ucSdkLogin();
	}

	@Override
	public void cancelAuth(Map<String, String> arguments) {
		try {
			// The exception is only logged, and no "auth" event is sent for logout here.
			UCGameSDK.defaultSDK().logout();
		} catch (UCCallbackListenerNullException e) {
			QCLogger.w(e);
		}
	}

	@Override
	public void recordEvent(Map<String, String> arguments) {
		String actionID = "";
		if (arguments.containsKey("eventID")) {
			actionID = arguments.get("eventID");
		}
		// Only an eventID of "login", in any case, is handled; all other events are ignored.
		if ("login".equalsIgnoreCase(actionID)) {
			loginInfo = arguments;
			String roleId = arguments.get("role");
			String roleName = arguments.get("role_name");
			String zoneId = arguments.get("server");
			String zoneName = arguments.get("server_name");
			String roleLevel = arguments.get("grade");
			try {
				JSONObject data = new JSONObject();
				data.put("roleId", roleId);
				data.put("roleName", roleName);
				data.put("roleLevel", roleLevel);
				data.put("zoneId", zoneId);
				data.put("zoneName", zoneName);
				// Fields missing from the arguments are null, and org.json's put removes the key
				// for a null value, so they are left out of the submitted role data.
				UCGameSDK.defaultSDK().submitExtendData("loginGameRole",data);
			} catch (Exception e) {
				QCLogger.w(e);
			}
		}
	}

	public void checkNetwork() {
		// Re-initialises only while the network is available; otherwise nothing happens.
		if (ToolUtil.isNetworkAvailable()) {
			ucSdkInit();
		}
	}

	private void ucSdkInit() {
		ToolUtil.runOnUIThread(new Runnable() {
			@Override
		    public void run() {
				try {
					// 设置登出通知函数
					UCGameSDK.defaultSDK().setLogoutNotifyListener(new UCCallbackListener<String>() {
						@Override
						public void callback(int statuscode, String msg) {
							String message = "\u5a13\u544a\u5799\u93ba\u30e6\u6579\u9352\u626e\u6564\u93b4\u70fd\ufffd\ufffd\u9351\u6d2a\ufffd\u6c31\u7161\u9286\ufffd" + msg + statuscode;
							Log.e("UCGameSDK",message);


							// The status codes are distinct, so at most one of these branches runs
							// per callback.
							if (statuscode == -10) {
								ucSdkInit();
							}
							
							if (statuscode == -11) {
								ucSdkLogin();
							}
							
							// Status 0 removes the float button and opens login again; ucSdkLogin
							// re-arms canReturnAuthInfo, so a new "auth" success can be reported.
							if (statuscode == 0) {
								ucSdkDestoryFloatButton();
								ucSdkLogin();
							}
							
							// 登出时执行游戏的登出操作
							if (statuscode == -2) {
								ucSdkLogout();
							}
						}
					});
				} catch (UCCallbackListenerNullException e) {
				}

				try {
					// Copied into a final local so the callback below can log the value that was
					// used.
					final boolean debugMode = debug;

					GameParamInfo gameParamInfo = new GameParamInfo();
					gameParamInfo.setCpId(cpID);
					gameParamInfo.setGameId(gameID);
					gameParamInfo.setServerId(0);

					// 调用SDK初始化接口
					UCGameSDK.defaultSDK().setOrientation(orientation);
					// Selects the widget-style login interface before initSDK is called.
					UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_WIDGET);
					UCGameSDK.defaultSDK().initSDK(
							ToolUtil.currentActivity, UCLogLevel.DEBUG,
							debugMode, gameParamInfo,
							new UCCallbackListener<String>() {

								@Override
								public void callback(int code, String msg) {
									// Logged for every init callback, including success, whatever
									// the message text says.
									QCLogger.i("UCGameSDK初始化错误"
										+ "   msg:" + msg
										+ ",code:" + code
										+ ",debug:" + debugMode
										+ "\n");
									// Code 0 reports "init" with 0; any other code reports
									// SYSTEM_ERROR.
									if (code == 0) {
										AdditionManager.handleEvent("init", 0);
									} else {
										AdditionManager.handleEvent("init", QCErrorCode.SYSTEM_ERROR.ordinal());
									}
								}
							});
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void ucSdkLogin() {
		// Set before posting, so the flag is already true when the login callback fires.
		canReturnAuthInfo = true;
		ToolUtil.runOnUIThread(new Runnable() {
			@Override
		    public void run() {
				try {
					// 调用UCSDK 登录接口
					UCCallbackListener<String> loginCallbackListener = 
							new UCCallbackListener<String>() {

						@Override
						public void callback(int code, String msg) {
							Log.e("UCGameSDK",
									"UCGameSdk登录回调：code=" + code + ",msg="
											+ msg);
							if (code == 0) {
								// Both calls post to the UI thread, so the button is created
								// before it is shown.
								ucSdkCreateFloatButton();
								ucSdkShowFloatButton();
								if (canReturnAuthInfo) {
									canReturnAuthInfo = false;
									AdditionManager.handleEvent("auth", QCErrorCode.SUCCESS.ordinal(), 
											"sid", UCGameSDK.defaultSDK().getSid(), "3rdplatform", "uc");
								}
							} else if (code == -10) {
								ucSdkInit();
								AdditionManager.handleEvent("auth", QCErrorCode.SYSTEM_ERROR.ordinal(), "3rdplatform", "uc");
							} else if (code == -600) {
								// Code -600 with an empty or null sid counts as a cancelled login;
								// with a sid, it counts as success at most once.
								if (UCGameSDK.defaultSDK().getSid() == null ||
								    UCGameSDK.defaultSDK().getSid().length() == 0) {
									AdditionManager.handleEvent("auth", QCErrorCode.CanelOperation.ordinal(), "3rdplatform", "uc");
								} else {
									if (canReturnAuthInfo) {
										canReturnAuthInfo = false;
										AdditionManager.handleEvent("auth", QCErrorCode.SUCCESS.ordinal(), 
												"sid", UCGameSDK.defaultSDK().getSid(), "3rdplatform", "uc");
									}
								}
							} else {
								// Any other code, such as -1, is reported as SYSTEM_ERROR.
								AdditionManager.handleEvent("auth", QCErrorCode.SYSTEM_ERROR.ordinal(), "3rdplatform", "uc");
							}
						}

					};
					
					UCGameSDK.defaultSDK().login(ToolUtil.currentActivity,
							loginCallbackListener);
				} catch (UCCallbackListenerNullException e) {
					// A null-listener exception from login is reported the same way as a failed
					// login.
					AdditionManager.handleEvent("auth", QCErrorCode.SYSTEM_ERROR.ordinal(), "3rdplatform", "uc");
				}
			}
		});
	}
	
	private void ucSdkExit() {
		UCGameSDK.defaultSDK().exitSDK(ToolUtil.currentActivity,
				new UCCallbackListener<String>() {

					@Override
					public void callback(int code, String msg) {
						// Code -703 leaves the game running, -702 removes the float button and
						// ends the process, and every other code is ignored.
						if (-703 == code) {
							return;
						} else if (-702 == code) {
							ucSdkDestoryFloatButton();
							System.exit(0);
						}
					}
				});
	}
	
	private void ucSdkLogout() {
		try {
			// Unlike cancelAuth, this swallows the exception without logging it.
			UCGameSDK.defaultSDK().logout();
		} catch (UCCallbackListenerNullException e) {
		}
	}

	private void ucSdkCreateFloatButton() {
		ToolUtil.runOnUIThread(new Runnable() {
			@Override
		    public void run() {
				try {
				    // 创建悬浮按钮
					UCGameSDK.defaultSDK().createFloatButton(
							ToolUtil.currentActivity,
							new UCCallbackListener<String>() {

								@Override
								public void callback(int statuscode, String data) {
									// Only logs the float button's status; no event reaches the
									// host.
									Log.d("SelectServerActivity`floatButton Callback", "statusCode == "
											+ statuscode + "  data == " + data);
								}
							});
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				} catch (UCFloatButtonCreateException e) {
					e.printStackTrace();
				} 
			}
		});
	}

	private void ucSdkShowFloatButton() {
		ToolUtil.runOnUIThread(new Runnable() {
			@Override
		    public void run() {
                try {
					UCGameSDK.defaultSDK().showFloatButton(
							ToolUtil.currentActivity, 100, 50, true);
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
    private void ucSdkDestoryFloatButton() {
		ToolUtil.runOnUIThread(new Runnable() {
			@Override
		    public void run() {
		        UCGameSDK.defaultSDK().destoryFloatButton(ToolUtil.currentActivity);
			}
		});
    }
	

}
