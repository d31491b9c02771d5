// Stand-in for the file chooser dialog the settings app uses for export and import: a small
// working replacement written for this project. It lists the folders (and, when choosing a file,
// the files with the given extension) of a folder, starting at external storage; a tap on a
// folder or ".." moves there, a tap on a file chooses it, and in folder mode OK chooses the
// folder shown.
package au.com.ninthavenue.patterns.android.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class FileChooser {
	public enum ChooseType { DIR, FILE }

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	private final Activity mActivity;
	private final ChooseType mType;
	private String mExtension;
	private FileSelectedListener mListener;
	private File mDir = Environment.getExternalStorageDirectory();
	private final List<String> mNames = new ArrayList<String>();
	private ListView mList;
	private AlertDialog mDialog;

	public FileChooser(Activity activity, ChooseType type) {
		mActivity = activity;
		mType = type;
	}

	public FileChooser setExtension(String extension) {
		mExtension = extension;
		return this;
	}

	public FileChooser setFileListener(FileSelectedListener listener) {
		mListener = listener;
		return this;
	}

	public void showDialog() {
		mList = new ListView(mActivity);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = mNames.get(position);
				File file = name.equals("..") ? mDir.getParentFile() : new File(mDir, name);
				if (file.isDirectory()) {
					refresh(file);
				} else {
					mDialog.dismiss();
					mListener.fileSelected(file);
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(mDir.getPath()).setView(mList)
				.setNegativeButton(android.R.string.cancel, null);
		if (mType == ChooseType.DIR)
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mListener.fileSelected(mDir);
				}
			});
		mDialog = builder.show();
		refresh(mDir);
	}

	// Folders first, then files, each sorted by name.
	private void refresh(File dir) {
		mDir = dir;
		mDialog.setTitle(dir.getPath());
		File[] files = dir.listFiles();
		if (files == null)
			files = new File[0];
		List<String> dirs = new ArrayList<String>(), others = new ArrayList<String>();
		for (File f : files) {
			if (f.isDirectory())
				dirs.add(f.getName());
			else if (mType == ChooseType.FILE && (mExtension == null || f.getName().endsWith("." + mExtension)))
				others.add(f.getName());
		}
		Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(others, String.CASE_INSENSITIVE_ORDER);
		mNames.clear();
		if (dir.getParentFile() != null)
			mNames.add("..");
		mNames.addAll(dirs);
		mNames.addAll(others);
		mList.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, mNames));
	}
}
