/*
 * Shows one Thing, identified by the thingId and thingRId intent extras, as styled HTML in a
 * WebView and offers ways to pass it on: plain-text share, sharing the HTML markup, a captured
 * image that is shared or saved to external storage, and printing. loadThing fetches the Thing
 * through ThingSys and reloads the page; the child checkbox reruns it so buildHtml can add child
 * titles. Both image actions wait 300 ms, capture the WebView through ShareHelper and write the
 * bitmap to a file. The sharing and saving actions finish the activity once started, except when
 * an image capture returns null.
 */
package com.dranozo.android.phone.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ShareThingActivity extends SwipeBackActivity implements View.OnClickListener {
	private Thing thing;
	/**
	 * Read from the intent in onCreate; loadThing uses both for every reload.
	 */
	private String thingId;
	private String thingRId;
	private WebView webView;
	/**
	 * Hidden by loadThing when the Thing has no children; when checked, buildHtml appends child
	 * titles.
	 */
	private CheckBox childCheckBox;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// enableSlowWholeDocumentDraw must run before any WebView is created, so it precedes
		// setContentView, which inflates the WebView; it lets a capture draw the whole page, not
		// only the visible part.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			WebView.enableSlowWholeDocumentDraw();
		}
		
		this.setContentView(R.layout.share_thing_activity);
		
		findViewById(R.id.pv_back).setOnClickListener(this);
		
		findViewById(R.id.btn_text).setOnClickListener(this);
        findViewById(R.id.btn_html).setOnClickListener(this);
        findViewById(R.id.btn_img).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_saveImg).setOnClickListener(this);
        
        childCheckBox = (CheckBox)findViewById(R.id.chk_child);
        childCheckBox.setOnClickListener(this);
        
        webView = (WebView)this.findViewById(R.id.webView);
        
        Intent intent = this.getIntent();
        if (intent != null){
        	thingId = intent.getStringExtra("thingId");
        	thingRId = intent.getStringExtra("thingRId");
        }
        
        loadThing();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Destroying the WebView releases its resources; the field is nulled so nothing uses it
    	// afterwards.
    	if (webView != null) {
    		webView.destroy();
    		webView = null;
    	}
    }

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
        case R.id.pv_back:
        	ShareThingActivity.this.finish();
            break;
		case R.id.btn_text:
        	shareThing();
        	break;
        case R.id.btn_img:
        	shareImage();
        	break;
        case R.id.btn_saveImg:
        	saveImage();
        	break;
        case R.id.btn_share:
        	printPage();
        	break;
		case R.id.chk_child:
			// Rebuilds the page so the child list appears or disappears with the checkbox.
			loadThing();
			break;
		case R.id.btn_html:
			shareAsText();
			break;
        }
	}
	
    // 加载待办事项
	private void loadThing(){
		thing = new ThingSys().getThing(thingId, thingRId);
        // With no Thing the activity finishes and the WebView is never loaded.
        if (thing == null){
        	Toast.makeText(this, getString(R.string.notGetData), Toast.LENGTH_LONG).show();
        	this.finish();
        }else{
            // 检查是否存在子待办事项
            int childCount = ThingSys.getChildCount(thingId, thingRId, Thing.ThingStatus.All);
            // The checkbox is only hidden here and never shown again, so once no children exist it
            // stays gone for this activity.
            if (childCount < 1) // 不存在，则不显示子待办事项选项 
            	childCheckBox.setVisibility(View.GONE);
            
            String html = "<link rel='stylesheet' type='text/css' href='file:///android_asset/webedit/bootstrap.min.css' />"
            		   + "<link rel='stylesheet' type='text/css' href='file:///android_asset/webedit/style.css' />"
            		   + buildHtml();
            webView.loadDataWithBaseURL(null, html, "text/html","utf-8", null);
        }
	}
	
	// 构建HTML内容
	private String buildHtml()
	{
		StringBuilder htmlBuilder = new StringBuilder();
		htmlBuilder.append("<div style='padding:25px;font-size:16px;'><p style='text-align:left;padding:0 0 5px 0;margin:15px 0px 30px 0px;font-size:16px;font-weight:bold;border-bottom:2px solid #555;'>" 
				+ thing.getTitle() + "</p><div style='margin:0 5px 0 5px;'>");
		htmlBuilder.append(thing.getRemark());
        
        // Children are fetched with the loaded Thing's own ids; nothing is added when the list is
        // null or empty.
        if (childCheckBox.isChecked()) { // 包含子待办事项
        	List<Thing> childs = ThingSys.getChildThings(thing.getThingId(), thing.getRecurId(), Thing.ThingStatus.All);
            if (childs != null && childs.size() > 0) {
            	htmlBuilder.append("<ul style='margin-top:20px;'>");
          		for (Thing p : childs) 
					htmlBuilder.append("<li>" + p.getTitle() + "</li>");
          		htmlBuilder.append("</ul>");
          	}
        }
        
        // Closes the body div opened after the title, then adds a rule and a right-aligned footer
        // with the app name before closing the outer padding div.
        htmlBuilder.append("</div><hr style='margin:30px 0px 8px 0px;padding:0px;color:#666;'/>");
        htmlBuilder.append("<div style='font-size:14px;text-align:right;color:#666;'>" + getString(R.string.app_name) + "</div>");
        htmlBuilder.append("</div>");
		return htmlBuilder.toString();
	}

	@SuppressLint("NewApi")
	private void shareAsText() {
		// The extra text is the same HTML markup the WebView shows, with the title as subject; the
		// activity finishes right after starting the chooser.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain"); // 纯文本
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_SUBJECT, thing.getTitle()); // 分享主题
		intent.putExtra(Intent.EXTRA_TEXT, buildHtml());
		this.startActivity(Intent.createChooser(intent, getString(R.string.shareActivityTitle)));

		this.finish();
	}
	
	// 分享图片
	@SuppressLint("SimpleDateFormat")
	private void shareImage(){
		// Both image buttons are disabled so no second capture can be queued during the 300 ms
		// delay.
		findViewById(R.id.btn_img).setEnabled(false);
		findViewById(R.id.btn_saveImg).setEnabled(false);
		
        Toast.makeText(this, getString(R.string.buildImg), Toast.LENGTH_SHORT).show();
        
        // 生成保存的全名
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        // The name has one-second resolution, so two captures within the same second target the
        // same file in the cache directory.
        final String fileName = Tool.getCacheDirPath(this) + "/" + sdf.format(new Date()) + ".png";
        
        // 截图
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = new ShareHelper().captureWebView(webView);
		        if (bitmap == null) {
					Toast.makeText(ShareThingActivity.this, getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
				}else{
					try {
						FileOutputStream out = new FileOutputStream(fileName);
						// PNG is lossless and ignores the quality argument.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
						
						// 分享图片
						new ShareHelper().shareFile(ShareThingActivity.this, thing.getTitle(), fileName);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ShareThingActivity.this, getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
					} finally{
						// The bitmap is recycled once the file is written and shareFile has been
						// called, so the share depends on the file at fileName, not on the bitmap.
						if (bitmap != null)
							bitmap.recycle();
					}
					
					// Reached after success and after a caught failure; when the capture returns
					// null the activity stays open.
					ShareThingActivity.this.finish();		
		        }
                
        
			}
        }, 300);
        
        
	}
	
	// 分享
	private void shareThing(){
		findViewById(R.id.btn_text).setEnabled(false);
		
		// Delegates the text share to ShareHelper with the checkbox state, then finishes right
		// away.
		new ShareHelper().shareThingText(this, thing, childCheckBox.isChecked(), false);
		this.finish();
	}
	
	@SuppressLint("NewApi")
	private void printPage() {
		// PrintManager needs API 19; older devices get a toast instead.
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
			PrintDocumentAdapter printAdapter= webView.createPrintDocumentAdapter();
			// The WebView content is laid out for ISO A4 pages and the print job is named after
			// the app.
			PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
			printManager.print(getString(R.string.app_name) + " Document", printAdapter, attributes); 
		}else
			Toast.makeText(this, getString(R.string.notThisWork), Toast.LENGTH_LONG).show();
	}
	
	// 保存图片
	@SuppressLint("SimpleDateFormat")
	private void saveImage(){
		findViewById(R.id.btn_img).setEnabled(false);
		findViewById(R.id.btn_saveImg).setEnabled(false);
		
		Toast.makeText(this, getString(R.string.saveImg), Toast.LENGTH_SHORT).show();

        // 截图
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = new ShareHelper().captureWebView(webView);
		        if (bitmap == null) {
					Toast.makeText(ShareThingActivity.this, getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
				}else{
					// Stays false if saveBitmapToFile throws, so the toast then reports failure.
					Boolean suc = false;
					try {
						suc = saveBitmapToFile(ShareThingActivity.this, bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					} finally{
						if (bitmap != null)
							bitmap.recycle();
					}
					
					Toast.makeText(ShareThingActivity.this, getString(suc? R.string.saveSucceed : R.string.saveFail), Toast.LENGTH_SHORT).show();	
					ShareThingActivity.this.finish();
		        }
			}
        }, 300);
        

	}
	
	// 将位图保存到文件
	@SuppressWarnings("deprecation")
	private boolean saveBitmapToFile(Context context, Bitmap bitmap) {
		boolean success = false;
		// 建立文件夹
		String dir = (Environment.getExternalStorageDirectory()) + File.separator + "dranoZo";
		File destDir = new File(dir);
		if (!destDir.exists())
			destDir.mkdir();
		// 当前时间，保存的文件名(自动添加时间戳)
		String fileName = System.currentTimeMillis() + ".jpg";
		File file = new File(destDir, fileName);

		try {
			// 保存位图
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 100, unlike the PNG written for sharing.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return success;
		} catch (IOException e) {
			e.printStackTrace();
			return success;
		}

		String insertedUrl = null;
		try {
			// insertImage adds a copy of the file to the media store and returns its URI string,
			// or null if the insert did not succeed.
			insertedUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return success;
		}
		
		// 通知系统扫描媒体
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// Points at the same path as file, built from dir and fileName.
		Uri uri = Uri.parse("file://" + dir + File.separator + fileName);
		intent.setData(uri);
		// Only scanned when the media store holds no copy yet.
		if (insertedUrl == null)
			context.sendBroadcast(intent);

		// Returns true once the file is written, whether or not the media store insert returned a
		// URI.
		return true;
	}

}
