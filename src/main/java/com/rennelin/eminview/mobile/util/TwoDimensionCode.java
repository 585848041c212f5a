/*
 * Generates QR-code PNG files for the web page and reports whether such files exist. create parses
 * a JSON request and resolves the target under the app's QRCode folder on external storage. It
 * encodes only when that file is not already there. The bitmap comes from a ZXing BitMatrix that
 * deleteWhite crops to its dark content plus a fixed margin. isInside checks both public methods'
 * paths against their base folder, and getAppName caches the folder name in a static field shared
 * by all instances.
 */
package com.rennelin.eminview.mobile.util;

import android.graphics.Bitmap;
import android.os.Environment;

import com.rennelin.eminview.mobile.plt.EminApp;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class TwoDimensionCode
{
	/**
	 * Read once from EminApp and then reused by every instance for the life of the process.
	 */
	private static String appName = null;
	//create(<JSON> { text:<STRING>,fileName:<STRING>,width:<INTEGER> })
	//<JSON>-><STRING>
	public String create(EminWebViewActivity activity,final String params) 
	{
		// The result is the PNG's absolute path. It is an empty string when the name leaves the
		// folder, the text is empty, or a parse, encode or write step fails. An existing file's
		// path is returned without re-encoding, even if text or width now differ.
		String s = "";
		try
		{
			JSONObject jo = new JSONObject(params);
			String text = jo.getString("text");
			String fileName = jo.getString("fileName");
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getAppName(activity) + "/QRCode/";
			s = path + fileName + ".png";
			File f = new File(s);
			// Canonical paths resolve names such as "../x" first, so a fileName that climbs out of
			// the QRCode folder yields an empty result.
			if(!isInside(new File(path), f))
			{
				s = "";
			}
			else if(!f.exists())
			{
				int width = jo.getInt("width");
				// Height is read from the same "width" key, so the code is always square.
				int height = jo.getInt("width");
				// The encoder is asked for 30% more than width, e.g. width 200 gives extra 60 and
				// a 260x260 request; deleteWhite then resizes the result anyway.
				int extra = width*30/100;
			    if (text == null || "".equals(text) || text.length() < 1) 
				    s = "";
			    else
			    {
				    Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
				    //图像数据转换，使用了矩阵转换
				    hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
				    QRCodeWriter writer = new QRCodeWriter();
				    BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, width + extra, height + extra, hints);
				    bitMatrix = deleteWhite(bitMatrix);
				    // After cropping, the size is the content box plus 20 modules, so it generally
				    // differs from the requested width.
				    int QR_WIDTH = bitMatrix.getWidth();
				    int QR_HEIGHT = bitMatrix.getHeight();
				    int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
				    //下面这里按照二维码的算法，逐个生成二维码的图片
				    for (int y = 0; y < QR_HEIGHT; y++)
				    {
					   // Dark modules become opaque black and light ones opaque white, stored row
					   // by row to match the QR_WIDTH stride given to setPixels.
					   for (int x = 0; x < QR_WIDTH; x++) 
					   {
						    if (bitMatrix.get(x, y)) 
						    	pixels[y * QR_WIDTH + x] = 0xff000000;
						    else 
						    	pixels[y * QR_WIDTH + x] = 0xffffffff;
					   }
				    }
				    Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888); 
				    bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
				    File fp = new File(path);
				    if(!fp.exists())
				    {
				    	fp.mkdirs();
				    }
					f.createNewFile();
					FileOutputStream out = new FileOutputStream(s);
					//以下是保存文件Start
					bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
					out.close();
					//以下是保存文件Finish
			    }
			}
		}catch(WriterException e){
				e.printStackTrace();
				s = "";
		}catch(FileNotFoundException fe){
				fe.printStackTrace();  
				s = "";
		}catch(JSONException j){
				j.printStackTrace();
				s = "";
		}catch(IOException i){
				i.printStackTrace();
				s = "";
		} 
		return s;
	}
	//fileExist(<STRING> { fileName:<STRING> })
	//<STRING> ->"true"||"false"
	public String fileExist(EminWebViewActivity activity,final String params) 
	{
		// params is used directly as a path relative to the external storage root with ".png"
		// appended. The result is "false" for paths that resolve outside that root, and "e:" plus
		// the message on any exception.
		String result = "";
		try
		{
	        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + params + ".png");
	        if(!isInside(Environment.getExternalStorageDirectory(), f))
	        	result = "false";
	        else
	        	result = f.exists() ? "true":"false";
		}catch(Exception e){
		e.printStackTrace();
		result = "e:" + e.getMessage();
		}
	    return result;  
	}
	/**
	 * 删除白边
	 */
	private BitMatrix deleteWhite(BitMatrix matrix){
	        // getEnclosingRectangle gives left, top, width and height of the dark modules. They
	        // are copied into a new matrix shifted by 10 on each side, so a 240-module content box
	        // becomes a 260x260 matrix.
	        int[] rec = matrix.getEnclosingRectangle();
	        int resWidth = rec[2];
	        int resHeight = rec[3];
	        BitMatrix resMatrix = new BitMatrix(resWidth + 20, resHeight + 20);
	        resMatrix.clear();
	        for (int i = 0; i < resWidth; i++){
	            for (int j = 0; j < resHeight; j++){
	                if (matrix.get(i + rec[0], j + rec[1])){
	                    resMatrix.set(i + 10, j + 10);
	                }
	            }
	        }
	        return resMatrix;
	}
	private static boolean isInside(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		// Appending the separator stops a sibling such as ".../QRCodeX" from matching the base
		// ".../QRCode"; canonicalisation errors surface as IOException to the callers.
		if(!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	private String getAppName(EminWebViewActivity activity)
	{
		if(appName == null)
		{
			EminApp app = new EminApp(activity);
			appName = app.getString("appName");
		}
		return appName;
	}
	
}
