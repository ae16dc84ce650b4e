/*
 * Activity that lets the user browse the file system from a start path and hand one chosen path
 * back to its caller. getDirImpl lists a directory into two parallel lists, path for the File
 * objects and mList for the adapter rows, so a clicked row position indexes straight into path.
 * Tapping the leading UP row or pressing back climbs to parentPath, and tapping a directory
 * descends. Tapping a file, or a directory when CAN_SELECT_DIR is set, records selectedFile and
 * shows the OK item. OK with a selection returns RESULT_OK with RESULT_PATH; home, cancel, and OK
 * without a selection leave the RESULT_CANCELED set in onCreate.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import roboguice.inject.InjectView;

public class FilePickerDialog extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static class SelectionMode {
	public static final int MODE_CREATE = 0;
	public static final int MODE_OPEN = 1;

    }

    public static final String FORMAT_FILTER = "FORMAT_FILTER";

    public static final String START_PATH = "START_PATH";

    public static final String RESULT_PATH = "RESULT_PATH";

    public static final String SELECTION_MODE = "SELECTION_MODE";

    public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";

    @InjectView(R.id.list)
    public ListView list;

    @InjectView(R.id.empty)
    public View empty;

    private File selectedFile;

    private static final String ITEM_KEY = "key";

    private static final String ITEM_IMAGE = "image";

    private static final String ROOT = "/";

    private List<File> path = null;

    private String parentPath;

    private String currentPath = ROOT;

    private boolean canSelectDir = false;

    private ArrayList<HashMap<String, Object>> mList;

    private MenuItem menuOK;

    /**
     * Builds one adapter row. The synthetic UP entry gets the up icon, and a directory gets the
     * empty or full folder icon depending on whether list() returns any names, with null counted
     * as empty. Anything else gets the file icon.
     */
    private void addItem(File file) {
	int imageResId;
	if (file.getName().equals("UP")) {
	    imageResId = R.drawable.folder_up;
	} else if (file.isDirectory()) {
	    if (file.list() == null || file.list().length == 0) {
		imageResId = R.drawable.folder;
	    } else {
		imageResId = R.drawable.folder_full;
	    }
	} else {
	    imageResId = R.drawable.file;
	}

	HashMap<String, Object> item = new HashMap<String, Object>();
	item.put(ITEM_KEY, file.getName());
	item.put(ITEM_IMAGE, imageResId);
	mList.add(item);
    }

    private void getDir(String dirPath) {
	// Restore the last list position when navigating back up
	boolean useAutoSelection = dirPath.length() < currentPath.length();
	// Read before getDirImpl, which overwrites parentPath. Example: at row 5 in /sdcard, opening
	// Music stores 5 under /sdcard. Going back up calls getDir("/sdcard"), whose 7 characters are
	// fewer than the 13 of /sdcard/Music, so row 5 is selected again.
	Integer position = lastPositions.get(parentPath);
	getDirImpl(dirPath);
	if (position != null && useAutoSelection) {
	    list.setSelection(position);
	}
    }

    /**
     * Holds the row position last opened in each directory, keyed by that directory's path; it is
     * written when descending and read when climbing back.
     */
    private final HashMap<String, Integer> lastPositions = new HashMap<String, Integer>();

    private void getDirImpl(final String dirPath) {
	currentPath = dirPath;
	// Both lists are cleared and refilled together so row positions keep matching indexes in path.
	path.clear();
	mList.clear();
	File f = new File(currentPath);
	File[] files = f.listFiles();
	// A path that cannot be listed, because it is unreadable or not a directory, falls back to
	// ROOT.
	if (files == null) {
	    currentPath = ROOT;
	    f = new File(currentPath);
	    files = f.listFiles();
	}

	getSupportActionBar().setSubtitle(currentPath);

	Collections.addAll(path, files);
	Collections.sort(path, new FilesComparator());
	// The UP entry is inserted at index 0 only below the root, which is why onItemClick treats
	// position 0 as going up only there; at the root, parentPath keeps its previous value.
	if (!currentPath.equals(ROOT)) {
	    path.add(0, new File(f.getParentFile(), "UP"));
	    parentPath = f.getParent();
	}
	for (int i = 0; i < path.size(); i++) {
	    File file = path.get(i);
	    addItem(file);
	}

	// Maps each row's name to fdrowtext and its icon resource id to fdrowimage.
	SimpleAdapter fileList = new SimpleAdapter(this, mList, R.layout.file_picker_dialog_row, new String[] {
		ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.fdrowtext, R.id.fdrowimage });
	fileList.notifyDataSetChanged();

	list.setAdapter(fileList);
    }

    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Set up front so the caller sees RESULT_CANCELED unless OK with a selection overrides it
	// later.
	setResult(RESULT_CANCELED, getIntent());
	setContentView(R.layout.file_picker_dialog);

	canSelectDir = getIntent().getBooleanExtra(CAN_SELECT_DIR, false);

	String currentPath2 = getIntent().getStringExtra(START_PATH);
	if (currentPath2 == null) {
	    currentPath2 = ROOT;
	}

	// Both lists must exist before getDir, which fills them.
	this.path = new ArrayList<File>();
	mList = new ArrayList<HashMap<String, Object>>();
	getDir(currentPath2);

	list.setOnItemClickListener(this);
	list.setEmptyView(empty);

	ActionBar actionbar = getSupportActionBar();
	actionbar.setTitle("File Browser");
	actionbar.setIcon(R.drawable.ic_file_explorer);
	actionbar.setHomeButtonEnabled(true);
    }

    /**
     * Sorts directories ahead of files, and within the same kind by full path ignoring case;
     * because all entries share a parent, that is name order. Example: directory b comes before
     * file a.txt, while files A.txt and b.txt keep that order.
     */
    public static class FilesComparator implements Comparator<File> {

	@Override
	public int compare(File f1, File f2) {
	    if (f1.isDirectory() && f2.isDirectory()) {
		return f1.toString().compareToIgnoreCase(f2.toString());
	    } else if (f1.isFile() && f2.isFile()) {
		// Compare the names
		String name1 = f1.toString();
		String name2 = f2.toString();
		return name1.compareToIgnoreCase(name2);
	    } else {
		return f1.isDirectory() ? -1 : 1;
	    }
	}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getSupportMenuInflater().inflate(R.menu.file_picker_dialog, menu);
	menuOK = menu.findItem(R.id.ok);
	// Hidden until something is selected.
	menuOK.setVisible(false);
	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	File file = path.get(position);
	// Below the root, row 0 is the UP entry.
	if (position == 0 && !currentPath.equals(ROOT)) {
	    menuOK.setVisible(false);
	    getDir(parentPath);
	} else if (file.isDirectory()) {
	    menuOK.setVisible(false);
	    if (file.canRead()) {
		// Remembers this row so that climbing back reselects it.
		lastPositions.put(currentPath, position);
		getDir(path.get(position).getAbsolutePath());
		// With CAN_SELECT_DIR set, opening a directory also selects it, so OK returns the
		// directory just entered.
		if (canSelectDir) {
		    selectedFile = file;
		    v.setSelected(true);
		    menuOK.setVisible(true);
		}
	    } else {
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_file_explorer)
			.setTitle("[" + file.getName() + "] " + getString(R.string.cant_read_folder))
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {

			    }
			}).show();
	    }
	} else {
	    // A plain file becomes the selection, and tapping another file replaces it.
	    selectedFile = file;
	    v.setSelected(true);
	    menuOK.setVisible(true);
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

	// Below the root, back climbs one level and is consumed; at the root the default handling
	// runs. The OK item is hidden either way because the listing changes.
	if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    menuOK.setVisible(false);
	    if (!currentPath.equals(ROOT)) {
		getDir(parentPath);
		return true;
	    } else {
		return super.onKeyDown(keyCode, event);
	    }

	} else {
	    return super.onKeyDown(keyCode, event);
	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home:
	    finish();
	    return true;
	case R.id.cancel:
	    finish();
	    return true;
	case R.id.ok:
	    // Without a selection, OK just closes, leaving RESULT_CANCELED.
	    if (selectedFile != null) {
		Intent intent = new Intent();
		intent.putExtra(RESULT_PATH, selectedFile.getAbsolutePath());
		setResult(RESULT_OK, intent);
	    }
	    finish();
	    return true;
	default:
	    return super.onOptionsItemSelected(item);
	}
    }

    @Override
    public void onClick(View v) {

    }
}
