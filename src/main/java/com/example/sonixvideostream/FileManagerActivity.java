/*
 * Lists a folder under the external storage's VideoStream folder, chosen by the launching intent's
 * "Type" extra. The user can walk into subfolders, open .avi files in VideoActivity and .jpg files
 * in ShowJpg, and delete such files. getFileDirectory fills three parallel lists: filesList for
 * the adapter, and names and paths for click lookups. An index therefore means the same entry in
 * all three, and deleteRecordFile removes from each at the same index.
 */
package com.example.sonixvideostream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.VelreRel.VideoActivity;
import com.example.sonixvideostream153.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileManagerActivity extends Activity {

	Bundle bundle;
	/**
	 * Index 0 is the folder icon, also used for the ".." row; index 1 is the file icon.
	 */
	private int[] fileImg = { R.drawable.directory, R.drawable.file };
	private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()
	        + "/VideoStream/";
	private List<Map<String, Object>> filesList;
	private ListView listView;
	private List<String> names;
	private List<String> paths;
	private SimpleAdapter simpleAdapter;

	FilenameFilter filter = new FilenameFilter() {
		private String[] filter = { ".mp4" };

		@Override
		public boolean accept(File dir, String filename) {
			// A name matches when it contains ".mp4" anywhere, so "a.mp4.bak" passes as well.
			for (int i = 0; i < filter.length; i++) {
				if (filename.indexOf(filter[i]) != -1) {
					return true;
				}
			}
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager);
		init();

		bundle = getIntent().getExtras();
		// The launching intent needs a "Type" extra. "Video" gives a rootPath ending in
		// "/VideoStream/Video", without a trailing slash.
		rootPath = rootPath + bundle.getString("Type");
		getFileDirectory(rootPath);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {
				File file = new File(paths.get(position));
				// Unreadable entries ignore clicks, as do files whose path contains neither ".avi"
				// nor ".jpg".
				if (file.canRead()) {
					if (file.isDirectory()) {
						getFileDirectory(paths.get(position));
					} else {
						if (paths.get(position).contains(".avi")) {
							Intent intent = new Intent(FileManagerActivity.this,
							        VideoActivity.class);
							intent.putExtra("playFile", paths.get(position));
							startActivity(intent);
						} else if (paths.get(position).contains(".jpg")) {
							Intent intent = new Intent(FileManagerActivity.this,
							        com.example.sonixvideostream.ShowJpg.class);
							intent.putExtra("showjpg", paths.get(position));
							startActivity(intent);
						}
					}

				}
			}
		});
	}

	private void init() {
		filesList = new ArrayList<Map<String, Object>>();
		listView = findViewById(R.id.listView);

	}

	private void getFileDirectory(String filePath) {
		// filesList is cleared in place while names and paths are replaced, and a new adapter is
		// built on each call.
		filesList.clear();
		names = new ArrayList<String>();
		paths = new ArrayList<String>();
		// listFiles yields null when the path is missing or not a folder. That leaves only the
		// ".." row, or an empty list at the root.
		File[] files = new File(filePath).listFiles();

		// Its path is the parent: ".../VideoStream/Video/sub" leads to ".../VideoStream/Video",
		// which equals rootPath, so the root itself shows no ".." row.
		if (!filePath.equals(rootPath)) {
			Map<String, Object> filesMap = new HashMap<String, Object>();
			names.add("..");
			paths.add(new File(filePath).getParent());
			filesMap.put("image", fileImg[0]);
			filesMap.put("text", "..");
			filesList.add(filesMap);
		}

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				Map<String, Object> filesMap = new HashMap<String, Object>();
				names.add(files[i].getName());
				paths.add(files[i].getPath());
				if (files[i].isDirectory()) {
					filesMap.put("image", fileImg[0]);
				} else if (files[i].isFile()) {
					filesMap.put("image", fileImg[1]);
				}
				filesMap.put("text", files[i].getName());
				filesMap.put("path", files[i].getPath());
				filesList.add(filesMap);
			}
		}
		simpleAdapter = new SimpleAdapter(this, filesList,
		        R.layout.simple_adapter, new String[] { "image", "text" },
		        new int[] { R.id.image, R.id.text }) {
			public View getView(final int position, View convertView,
			        ViewGroup parent) {

				View v = super.getView(position, convertView, parent);
				ImageView b = v.findViewById(R.id.del_btn); // 获得按钮的对象
				TextView tv = v.findViewById(R.id.text);

				// Only rows whose name contains ".avi" or ".jpg" show the delete button. A recycled
				// row may come with the button shown, so it is hidden first.
				b.setVisibility(View.INVISIBLE);
				if (tv.getText().toString().contains(".avi")) {
					b.setVisibility(View.VISIBLE);

				}
				if (tv.getText().toString().contains(".jpg")) {
					b.setVisibility(View.VISIBLE);

				}
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// position is the row index at bind time. After a delete,
						// notifyDataSetChanged rebinds the rows, so later clicks use the shifted
						// indices.
						deleteRecordFile(filesList.get(position).get("path")
						        .toString(), position);
					}

				});

				return v;
			}
		};
		listView.setAdapter(simpleAdapter);
	}

	private void deleteRecordFile(String filePath, int position) {
		File file = new File(filePath);
		if (file.exists()) {
			// A failed delete leaves all three lists unchanged, so the row stays visible.
			if (!file.delete())
				return;
			filesList.remove(position);
			// keep the lists parallel to filesList so item clicks resolve the right path
			names.remove(position);
			paths.remove(position);
			simpleAdapter.notifyDataSetChanged();
		}

	}
}
