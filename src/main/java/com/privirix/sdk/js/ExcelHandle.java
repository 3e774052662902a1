/*
 * Downloads one data file from a fixed address on a background thread as soon as an instance is
 * built. The response text goes into the static gameData, and bInit is then set. The script polls
 * both through the JS bridge. ToWebService does the HTTP work and turns every failure into a null
 * result. readFile and writeFile are small file helpers.
 */
package com.privirix.sdk.js;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;

public class ExcelHandle {
	
	private final static String TAG = "ExcelHandle";
	private static Context curContext = null;
	private final static String excelUrl = "http://cdn.game.example/space/Assets/excel/GameData.bin";
	/**
	 * These fields are volatile because the download thread writes them and bridge calls read them
	 * on other threads.
	 */
	public static volatile String gameData = "";
	public static volatile boolean bInit = false;

	public ExcelHandle(Context c)
	{
		// The context is static and is replaced by each new instance. Each construction also
		// starts another download.
		curContext = c;
		init();
	}

    /**
     * 向WebService发送请求的公用方法
     * @param url  WebService服务器地址
     * @param methodName 请求方式（get 或 post）
     * @param params 发送的参数
     * @return  WebService方法返回的结果
     */
    public static String ToWebService(String url, String methodName,
            List<NameValuePair> params) {
        String response = null;
        // methodName is matched ignoring case. Any value other than get or post leaves method
        // null, so execute throws, the catch runs, and null is returned.
        try {
            HttpUriRequest method = null;
            Log.w(TAG, "toWebService: url = " + url);
            if ("get".equalsIgnoreCase(methodName)) { 
                // Parameters are joined with "&" when the url already has a query string. For
                // example, "a?x=1" with y=2 gives "a?x=1&y=2". Otherwise "?" starts the query.
                if (url.contains("?")) {
                    url += "&" + URLEncodedUtils.format(params, HTTP.UTF_8); 
                } else {
                    url += "?" + URLEncodedUtils.format(params, HTTP.UTF_8); 
                }
                Log.w(TAG, url);
                method = new HttpGet(url);
            } else if ("post".equalsIgnoreCase(methodName)) { 
                method = new HttpPost(url);
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
                method.setHeader(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded; charset=utf-8");
                ((HttpPost)method).setEntity(formEntity); 
            }
            HttpParams httpParam = new BasicHttpParams();
            // Both connecting and waiting for data give up after 20 seconds, and the request then
            // returns null.
            HttpConnectionParams.setConnectionTimeout(httpParam, 20000);
            HttpConnectionParams.setSoTimeout(httpParam, 20000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParam);
            HttpResponse resp = httpClient.execute(method);
            response = EntityUtils.toString(resp.getEntity(), HTTP.UTF_8);
            Log.w(TAG, "res: " + response);
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }
    
	public static void init()
	{
		new Thread( new Runnable(){
			@Override
			public void run()
			{
				// The POST sends an empty form body. If the request fails, gameData becomes null.
				gameData =  ToWebService( excelUrl, "POST", new ArrayList<NameValuePair>() );
				// bInit is written after gameData. A reader that sees true therefore also sees the
				// stored response, which may be null after a failure.
				bInit = true;
			}
		}).start();
	}
	
	public static String readFile(File file) {
		String res = "";
		try (FileInputStream fis = new FileInputStream(file)) {
			// The buffer is sized from available() on the file stream. On IOException the method
			// returns the empty string.
			int length = fis.available();

			byte[] buffer = new byte[length];
			fis.read(buffer);

			res = EncodingUtils.getString(buffer, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static void writeFile(String path, String data) {
		File file = new File(path);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(data.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
