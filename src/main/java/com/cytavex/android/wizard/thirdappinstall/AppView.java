/*
 * Builds one row of an application list from an App model and keeps the row's checkbox in step
 * with that model. setApp fills in the name, description, icon, size line and status image. It
 * uses a header layout for entries named "separate" and loads icons from a local cache file or
 * over HTTP. Each checkbox change writes the new state into the App held in the checkbox tag and
 * posts a Message to AppCategory.my_handler, while the info button opens a details dialog whose
 * icon comes from getIcon.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppView extends LinearLayout {

	private CustomTextView m_vwAppText;
	private CustomTextView m_vwAppDesc;
	private CustomTextView m_vwinstall;
	private ImageView m_icon;
	private CustomTextView m_size;
	private CheckBox m_ch;
	private Context m_Context;
	private App m_app;
	ImageView stat_img;
	private ImageButton btnInfo;
	private int[] for_stat = { R.drawable.check, R.drawable.update };

	/**
	 * Inflates R.layout.item into this layout and caches its child views; setApp runs last because
	 * it writes into those cached views.
	 */
	public AppView(Context context, App app) {
		super(context);
		m_Context = context;
		final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.item, this, true);
		m_vwAppText = (CustomTextView) findViewById(R.id.appName);
		m_vwAppDesc = (CustomTextView) findViewById(R.id.appContext);
		stat_img = (ImageView) findViewById(R.id.stat_img);
		m_vwinstall = (CustomTextView) findViewById(R.id.installed);
		m_icon = (ImageView) findViewById(R.id.appIcon);
		m_ch = (CheckBox) findViewById(R.id.checkBox1);
		m_size = (CustomTextView) findViewById(R.id.fileSize);
		btnInfo = (ImageButton) findViewById(R.id.btnInfo);
		setApp(app);
	}

	public App getApp() {
		return m_app;
	}
	
	/**
	 * Toggles the checkbox the same way a tap on the row does; an app that is installed with no
	 * update pending is left unchanged, and setApp hides its checkbox.
	 */
	public void click(){
		if (m_app.isInstalled() && m_app.isUpdate() == false)
			return;
		m_ch.toggle();
	}

	/**
	 * A null app changes no content and no model; only the two click listeners at the end are
	 * attached.
	 */
	public void setApp(App app) {

		if (app != null) {
			m_app = app;

			m_vwAppText.setText(app.getName());
			m_vwAppDesc.setText(app.getDescription());

			// Entries named "separate" act as section headers: a description of "local" gives the
			// common-apps heading with an empty description, any other description gives the
			// regional heading and text, and the icon is hidden.
			if (app.getName().equals("separate")) {
				if (app.getDescription().equals("local")) {
					m_vwAppText.setText(R.string.common_aps);
					m_vwAppDesc.setText("");
				} else {
					m_vwAppText.setText(R.string.regional_aps);
					m_vwAppDesc.setText(R.string.regional_aps_desc);

				}
				m_icon.setVisibility(ImageView.INVISIBLE);
			} else {
				try {
					m_icon.setVisibility(ImageView.VISIBLE);

					if (app.getIcon() == null || "".equals(app.getIcon())) {
						m_icon.setImageDrawable(getResources().getDrawable(
								R.drawable.icon));
					} else {
						// Icons normally live under the app's install URI, but entries whose top
						// is "download" use the copy cached under DOWNLOAD_PATH.
						String url = app.getInstallURI()
								+ AppCategory.ICON_FOLDER + app.getIcon();
						if (app.getTop().equals("download")) {
							url = AppCategory.DOWNLOAD_PATH
									+ AppCategory.ICON_FOLDER + app.getIcon();
						}
						// Creates the icon cache folder if it is missing; File.mkdir creates only
						// the last level, so DOWNLOAD_PATH itself must already exist.
						File icon_folder = new File(AppCategory.DOWNLOAD_PATH
								+ AppCategory.ICON_FOLDER);
						final String url_res = url;
						if(!icon_folder.exists())
							icon_folder.mkdir();
						// A URL containing "http:" is fetched remotely; anything else is treated
						// as a local file path.
						if (url.contains("http:")) {

							// remote icon is fetched off the UI thread
							new Thread(new Runnable() {
								@Override
								public void run() {
									DrawableManager dm = new DrawableManager();
									final Drawable bitmap = dm
											.fetchDrawable(url_res);
									// View.post runs the Runnable on the UI thread, which is where
									// the ImageView may be updated.
									m_icon.post(new Runnable() {
										@Override
										public void run() {

											m_icon.setImageDrawable(bitmap);
										}
									});
								}
							}).start();
						} else {
							File icn = new File(url);
							// A missing or zero-length file falls back to the platform default app
							// icon.
							if (icn.exists() && icn.length() > 0) {
								m_icon.setImageURI(Uri.parse(url));
							} else
								m_icon.setImageResource(android.R.drawable.sym_def_app_icon);
						}
					}
				} catch (Exception er) {
					Log.d("WWW", "error is " + app.getIcon());
				}
			}
			// The checkbox is visible in both branches; only "download" entries show a size line,
			// which getFriendlySize formats.
			if (!"download".equals(app.getTop())) {
				m_ch.setVisibility(CheckBox.VISIBLE);
				m_size.setVisibility(CustomTextView.INVISIBLE);
			} else {
				m_ch.setVisibility(CheckBox.VISIBLE);
				m_size.setVisibility(CustomTextView.VISIBLE);
				m_size.setText(getResources().getString(R.string.file_size)
						+ " " + getFriendlySize(app.getFileSize()));
			}

			// An installed app with no update shows the check image and no checkbox; an app with
			// an update keeps its checkbox, drawn with the checker_new background in place of the
			// normal button drawable.
			if (app.isInstalled() && app.isUpdate() == false) {
				m_ch.setVisibility(CheckBox.INVISIBLE);
				stat_img.setImageResource(R.drawable.check);
				stat_img.setVisibility(ImageView.VISIBLE);
			} else if (app.isUpdate()) {
				m_ch.setVisibility(CheckBox.VISIBLE);
				m_ch.setButtonDrawable(R.color.full_trans);
				m_ch.setBackgroundResource(R.drawable.checker_new);

			}

			m_ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// arg1 is 1 for entries whose top is "download" and 0 otherwise; arg2 is 1
					// when checked and 0 otherwise, so checking a download entry sends (1, 1).
					Message message = new Message();
					message.arg1 = 0;
					message.arg2 = 0;

					// The App is read from the tag rather than from the setApp parameter, so the
					// listener acts on whichever App was last bound with setTag.
					App app = (App) m_ch.getTag();
					if (app.getTop().equals("download")) {
						message.arg1 = 1;
					}
					if (isChecked) {
						message.arg2 = 1;
					}
					app.setCheck(isChecked);
					AppCategory.my_handler.sendMessage(message);
				}
			});
			// The tag must be set before setChecked, because setChecked calls the listener above
			// when the state changes and that listener reads the tag.
			m_ch.setTag(app);
			m_ch.setChecked(app.getCheck());

		}
		
		btnInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(getApp());
			}
		});
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				CheckBox ch = m_ch;
				if (ch != null) {

					if (m_app.isInstalled() && m_app.isUpdate() == false)
						return;
					ch.toggle();
				}
			}
		});

	}

	/**
	 * Consumes every key event by returning true; KEYCODE_MEDIA_RECORD also shows a short toast.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("AAAA", "key is " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
			Toast t = Toast.makeText(m_Context, "aaaaa",
					Toast.LENGTH_SHORT);
			t.show();
		}
		return true;

	}

	/**
	 * Loads the dialog icon synchronously. A null or empty icon name gives R.drawable.icon.
	 * Otherwise only an existing non-empty file at the built path is loaded through
	 * DrawableManager, and any other path gives the platform default icon.
	 */
	private Drawable getIcon(App app) {
		DrawableManager dm = new DrawableManager();
		Drawable bitmap = null;
		if (app.getIcon() == null || "".equals(app.getIcon())) {
			bitmap = getResources().getDrawable(
					R.drawable.icon);
		} else {
			String url = app.getInstallURI()
					+ AppCategory.ICON_FOLDER + app.getIcon();
			if (app.getTop().equals("download")) {
				url = AppCategory.DOWNLOAD_PATH
						+ AppCategory.ICON_FOLDER + app.getIcon();
			}
			File icon_folder = new File(AppCategory.DOWNLOAD_PATH
					+ AppCategory.ICON_FOLDER);
			if(!icon_folder.exists())
				icon_folder.mkdir();
			
			File icn = new File(url);
			if (icn.exists() && icn.length() > 0) {
				bitmap = dm.fetchDrawable(url);
			} else
				bitmap = getResources().getDrawable(android.R.drawable.sym_def_app_icon);
		}
		return bitmap;
	}

	/**
	 * Inflates the detail and title layouts, fills them from app, and shows a cancelable dialog
	 * whose neutral OK button dismisses it; the dialog is returned already showing.
	 */
	public AlertDialog showDialog(App app) {
		View lView = View.inflate(m_Context, R.layout.app_detail,
				null);
		
		((TextView) lView.findViewById(R.id.appContext))
				.setText(app.getDescription());
		// A version whose text is "0" is treated as unknown, and the version field keeps its
		// inflated content.
		String ver = "" + app.getVersion();
		if (!ver.equals("0")) {
			ver = getResources().getString(R.string.version) + ": " + ver;
			((TextView) lView.findViewById(R.id.version))
					.setText(ver);
		}
		String permission = app.getPermission();
		// An empty permission string leaves the field untouched; otherwise the list is shown on a
		// new line under a localized heading.
		if (permission.length() > 0) {
			permission = getResources().getString(R.string.permission)
					+ "\n" + permission;
			((TextView) lView.findViewById(R.id.permission_list))
					.setText(permission);
		}
		AlertDialog.Builder lBuild = new AlertDialog.Builder(m_Context)
				.setView(lView).setCancelable(true);
		View tView = View.inflate(m_Context, R.layout.app_title,
				null);
		ImageView dr = ((ImageView) tView
				.findViewById(R.id.title_appIcon));
		dr.setImageDrawable(getIcon(app));
		TextView tv = (TextView) tView.findViewById(R.id.title_appTitle);
		tv.setText(app.getName());
		lBuild.setCustomTitle(tView);
		lBuild.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog lAlertDialog = lBuild.create();
		lAlertDialog.show();
		return lAlertDialog;
	}

	
	
	/**
	 * Turns a byte count given as text into a readable size by dividing by 1024 until the value is
	 * below 1024 or has reached GB. A null input returns "0", and text that is not a number makes
	 * new Double throw NumberFormatException. For "1536000": 1536000/1024 = 1500 at KB, then
	 * 1500/1024 ≈ 1.46 at index 2, which "%.1f MB" formats as "1.5 MB".
	 */
	private static String getFriendlySize(String scale) {
		String format;
		String rv_value = "0";

		if (scale != null) {
			double value = new Double(scale);
			String[] scales = { "%f B", "%.0f KB", "%.1f MB", "%.2f GB" };
			int index = 0;

			while ((index < scales.length - 1) && (value >= 1024)) {
				// The multiply and divide by 100 cancel out, so each step divides value by exactly
				// 1024.
				value = 100 * value / 1024 / 100;
				index++;
			}
			format = scales[index];
			rv_value = String.format(format, value);
		}
		return rv_value;
	}

	/**
	 * Issues a plain HTTP GET and returns the response body stream, which the caller is left to
	 * close.
	 */
	private InputStream fetch(String urlString) throws MalformedURLException,
			IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		return response.getEntity().getContent();
	}
}
