/*
 * Small HTTP helpers on HttpURLConnection that return a response body as bytes: a POST read
 * through readInputStream, and a GET read through inputStreamToByte. Both readers close the stream
 * they are given once it has been fully read.
 */
package com.telvato.sdk.qin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Util {
	public static byte[] sendPostRequestByForm(String path, String content) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);

		// The body is encoded with the platform default charset and written as given, so the
		// caller must form-encode it.
		byte[] bytes = content.getBytes(); 
		conn.getOutputStream().write(bytes);
		// For error status codes getInputStream throws IOException, which reaches the caller.
		InputStream inStream = conn.getInputStream();
		return readInputStream(inStream);
	}
	 public static byte[] readInputStream(InputStream inStream) throws Exception{  
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
	         byte[] buffer = new byte[1024];    
	         int len = 0;    
	         // Copies in 1024-byte chunks until read returns -1.
	         while( (len=inStream.read(buffer)) !=-1 ){  
	             outStream.write(buffer, 0, len);    
	         }   
	          byte[] data =outStream.toByteArray();
	          outStream.close();
	          inStream.close();  
	          return data;  
	 }

	public static byte[] getHtmlByteArray(final String url)  
	{  
		InputStream inStream=null;
	   try {  
			URL htmlUrl = new URL(url);
			HttpURLConnection  conn=(HttpURLConnection)  htmlUrl.openConnection(); 
			// A status other than 200, a malformed URL or an I/O error all leave inStream null,
			// and inputStreamToByte then returns null.
			if (conn.getResponseCode() == 200) {  
				inStream = conn.getInputStream();
			}

	} catch (MalformedURLException e) {  
	       e.printStackTrace();  
	   } catch (IOException e) {  
	        e.printStackTrace();  
	   }  
	   return inputStreamToByte(inStream);  
	}  

/**
 * 将输入流转换为byte数组, 出错时返回null
 * @param in 输入流
 * @return 读取到的字节
 */

	public static byte[] inputStreamToByte(InputStream in){
		// Reads one byte at a time, then closes the input stream. Any exception, including a null
		// stream, returns null.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int data =-1;
			while((data=in.read())!=-1){
				out.write(data);
			}
			byte[] bytes = out.toByteArray();
			out.close();
			in.close();
			return bytes;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
