/*
 * Copies the bundled asset tv_icon.zip into the app's private files directory and unpacks it there
 * with Unzip.unZip. Init must run first, because it sets the static context and the SAVEPATH that
 * the copy step reads.
 */
package com.velnero.iptv;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//初始化
public class StartInit {
	/**
	 * Static, so every instance shares the context from the latest Init.
	 */
	static Context _this = null;
	private String SAVEPATH = null;
	private String icon_file = "tv_icon.zip";
	
	private void setContext(Context context) {
		_this = context;
	}
	
	public void Init(Context context) {
		setContext(context);
		
		//保存路径
        SAVEPATH = _this.getFilesDir().getAbsolutePath().toString();
                
        try {
        	// An IOException during the copy skips the unzip. Unzip catches its own errors.
        	CopyAssetsUpgrade(icon_file);
        	String savePathString = SAVEPATH + "/" + icon_file;
        	File myTempFile = new File(savePathString);
        	String path = myTempFile.getAbsolutePath();
        	Unzip.unZip(path, SAVEPATH);
        } catch (IOException e) { 
			e.printStackTrace();
		}
	}
	
	private void CopyAssetsUpgrade(String file) throws IOException {
		int len = 0;
		byte []buf = new byte[1024];
		//将assets中的文件复制到保存路径
        File outFile = new File(SAVEPATH, file);
        // FileOutputStream truncates the file, so each Init rewrites the zip from the asset.
        OutputStream out = new FileOutputStream(outFile);
        InputStream in = _this.getAssets().open(file);
           
        // read returns -1 at the end of the asset, which ends the loop.
        while ((len = in.read(buf))> 0) {
       		out.write(buf, 0, len);
        }
        in.close();
        out.close();
	}
}
