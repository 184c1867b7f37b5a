/*
 * A dialog for browsing the filesystem and picking a folder or, when pickFiles is set, a file. The
 * constructor builds the views, starts at startDir if it exists or else at external storage, and
 * calls refreshListing, which rebuilds the adapter from currentFolder. Row clicks and the back key
 * change currentFolder and relist it. The OK button reports BUTTON_POSITIVE to the caller's
 * listener, which reads the result through getSelectedPath. currentFolder and selectedFile hold
 * the state that these handlers share.
 */
package com.tallevel.voicechanger.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallevel.voicechanger.kids.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class FolderPickerDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener, AdapterView.OnItemClickListener {

	private FileFilter directoryFilter = new FileFilter() {
		
		public boolean accept(File pathname) {
			return pathname != null && pathname.isDirectory();
		}
	};
	
	private FileFilter fileFilter = new FileFilter() {
		
		public boolean accept(File pathname) {
			return pathname.isFile();
		}
	};
	
	private TextView currentFolderLabel;
	private ListView folderList;
	private FolderListAdapter adapter;
	/**
	 * The folder being listed. In folder mode it is also the picked result.
	 */
	private FolderEntry currentFolder;
	/**
	 * Used only in file mode. It is cleared whenever the listed folder changes, so a file from
	 * another folder is never returned.
	 */
	private FolderEntry selectedFile;
	private DialogInterface.OnClickListener listener;
	private View okButton;
	/**
	 * At this path no parent row is listed and the back key is not consumed.
	 */
	private File rootFolder;
	private boolean pickFiles;

	
	/**
	 * Folder mode: pickFiles is false.
	 */
	public FolderPickerDialog(Context context, DialogInterface.OnClickListener listener, int theme,File startDir,int appTheme ) {
		this(context, listener, theme,false,startDir,appTheme);
	}

	public FolderPickerDialog(Context context, DialogInterface.OnClickListener listener, int theme, boolean pickFiles,File startDir,int appTheme ) {
		super(context, theme);
		this.listener = listener;
		this.pickFiles = pickFiles;
		
		setTitle(pickFiles ? R.string.pick_file : R.string.pick_folder);
		
		setContentView(R.layout.folders);
		
		rootFolder = new File("/");
		
		okButton = findViewById(R.id.ok_btn);
		okButton.setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		
		currentFolderLabel = (TextView)findViewById(R.id.current_folder);
		currentFolderLabel.setSelected(true);
		
		folderList = (ListView)findViewById(R.id.folders);
		folderList.setOnItemClickListener(this);
		// The adapter's constructor sets the text color on currentFolderLabel, so the label must
		// be looked up before this line.
		adapter = new FolderListAdapter(appTheme);
		folderList.setAdapter(adapter);
		
		currentFolder = new FolderEntry(startDir != null && startDir.exists() ? startDir : Environment.getExternalStorageDirectory());
		refreshListing();
		
		setOnKeyListener(this);
	}
	
	/**
	 * Order matters here. The parent link goes in first, at index 0, because onKey reads item 0 as
	 * the parent. Directories come next, sorted by path, then files in file mode.
	 */
	private void refreshListing(){
		currentFolderLabel.setText(currentFolder.getAbsolutePath());
		
		adapter.clearEntries();
		
		if (!currentFolder.equals(rootFolder))
			adapter.addEntry(new FolderEntry(currentFolder, true));
		
		File[] directories = currentFolder.listFiles(directoryFilter);
		// listFiles returns null when the path cannot be listed, which gives an empty listing
		// instead of a crash.
		if (directories == null) directories = new File[0];
		Arrays.sort(directories);
		FolderEntry entry;
		for(int x=0; x<directories.length; x++){
			entry = new FolderEntry(directories[x]);
			// Unreadable subfolders are hidden so the user cannot enter them. Files are not
			// filtered this way.
			if (entry.canRead())
				adapter.addEntry(entry);
		}

		if (pickFiles){	
			File[] files = currentFolder.listFiles(fileFilter);			
			if (files == null) files = new File[0];
			Arrays.sort(files);
			
			for(int x=0; x<files.length; x++){
				entry = new FolderEntry(files[x]);
				adapter.addEntry(entry);
			}
		}
		
		adapter.notifyDataSetChanged();	
		
		folderList.setSelection(0);
	}
	
	/**
	 * Returns null in file mode until a file row has been clicked.
	 */
	public String getSelectedPath(){
		if (!pickFiles){
			return currentFolder.getAbsolutePath();
		}
		else {
			if (selectedFile != null){
				return selectedFile.getAbsolutePath();
			}
			else {
				return null;
			}
		}		
	}
	
	public void onClick(View view) {
		if (view == okButton){
			// Folder mode requires a writable folder. On a read-only folder an alert is shown, and
			// the return keeps the picker open. The Cancel button falls through straight to
			// dismiss.
			if (pickFiles || currentFolder.canWrite()){
				if (listener != null) listener.onClick(FolderPickerDialog.this, DialogInterface.BUTTON_POSITIVE);
			}
			else {
				new AlertDialog.Builder(getContext())
					.setMessage(R.string.read_only_folder)
					.setPositiveButton(android.R.string.ok, null)
					.show();
				return;
			}
		}
		
		dismiss();
	}

	/**
	 * In folder mode every row is a folder, because files are never listed there. The parent row
	 * holds the parent path, so clicking it moves up.
	 */
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		if (pickFiles){
			FolderEntry entry = (FolderEntry)adapter.getItem(position);
			if (entry.isDirectory()){
				currentFolder = entry;
				refreshListing();
				// Cleared after relisting so that no file from the old folder stays selected.
				selectedFile = null;
			}
			else {
				// A file click only updates the label and selectedFile. The listing stays the
				// same.
				currentFolderLabel.setText(entry.getAbsolutePath());
				selectedFile = entry;
			}
		}
		else {
			currentFolder = (FolderEntry)adapter.getItem(position);
			refreshListing();
		}
	}

	/**
	 * getView inflates a new row on each call. It does not reuse convertView.
	 */
	class FolderListAdapter extends BaseAdapter{
		ArrayList<FolderEntry> entries;
		LayoutInflater inflater;
		
		private Drawable directoryIcon;
		private Drawable fileIcon;
		
		public FolderListAdapter(int appTheme) {
			entries = new ArrayList<FolderEntry>();
			inflater = LayoutInflater.from(getContext());

			Resources res = getContext().getResources();
			// appTheme 1 selects the light icons and dark text
			directoryIcon = res.getDrawable(appTheme == 1 ? R.drawable.collections_collection_light : R.drawable.collections_collection);
			fileIcon = res.getDrawable(appTheme == 1 ? R.drawable.content_save_light : R.drawable.content_save);		
			
			currentFolderLabel.setTextColor(appTheme == 1 ? Color.BLACK : Color.WHITE);
		}		
		
		public void clearEntries(){
			entries.clear();
		}
		
		public void addEntry(FolderEntry entry){
			entries.add(entry);
		}
		
		public int getCount() {
			return entries.size();
		}

		public Object getItem(int position) {
			return entries.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View item = inflater.inflate(R.layout.folder,parent, false);
			FolderEntry entry = entries.get(position);
			
			TextView folderName = (TextView)item.findViewById(R.id.folder_name);
			Drawable icon;
			
			// The parent row shows "[..]" instead of the parent folder's own name.
			if (entry.isParentLink){
				folderName.setText("[..]");
				icon = directoryIcon;
			}
			else {	
				folderName.setText(entry.getName());
				icon = entry.isDirectory() ? directoryIcon : fileIcon;
			}
			
			item.findViewById(R.id.folder_icon).setBackgroundDrawable(icon);
			
			return item;
		}
		
	}
	
	/**
	 * A File that can also be marked as the link to the containing folder.
	 */
	class FolderEntry extends File {
		// Set on the entry that points to the parent folder
		private boolean isParentLink;
		
		public FolderEntry(File pathname) {
			super(pathname.getAbsolutePath());
		}

		/**
		 * Points at the parent of pathname, and the flag is always set to true. refreshListing
		 * only builds this entry when the folder is not the root.
		 */
		public FolderEntry(File pathname, boolean isParentLink) {
			super(pathname.getParent());
			this.isParentLink = true;
		}	
	}

	/**
	 * Back at a non-root folder moves to item 0, the parent link, and consumes the key. At the
	 * root it returns false, so the dialog's default back handling applies.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			if (keyCode == KeyEvent.KEYCODE_BACK){
				if (!currentFolder.equals(rootFolder)){
					currentFolder = (FolderEntry)adapter.getItem(0);
					refreshListing();
					selectedFile = null;
					return true;
				}
			}
		}
		
		return false;
	}
}
