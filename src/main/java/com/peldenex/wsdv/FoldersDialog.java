/*
 * Lets the user pick, create, rename and delete subfolders of a WSDV folder under the external
 * storage root, and records the chosen one in the "localPath" preference. onCreate builds the list
 * from the directories on disk, putting a "./" entry for the WSDV folder itself at index 0
 * whenever any subfolder exists, and wires the click, long-press and button handlers. Every
 * handler that changes the current folder does three things together: it writes "localPath",
 * rewrites the path label and passes the same relative path to DxtWiFi.sdCard.updateFolder. The
 * folders list is shared by reference with the adapter, so each edit to it is followed by
 * notifyDataSetChanged.
 */
package com.peldenex.wsdv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FoldersDialog extends Dialog implements WiFiSDConfiguration {
	private Context context;
	private String title;
	/**
	 * Folder names relative to WSDV, with "./" at index 0 whenever the list is non-empty; the
	 * click and long-press handlers rely on position 0 being that root entry, and the add, rename
	 * and delete handlers keep it there.
	 */
	private ArrayList<String> folders = new ArrayList<String>();
	private FoldersViewAdapter adapter;
	
	public FoldersDialog(Context context, String title) {
		super(context);
		this.context = context;
		this.title = title;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The context must be an Activity, since it is cast here to reach its layout inflater; any
		// other Context throws ClassCastException.
		final View dialogLayout = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_folders, null);
		setContentView(dialogLayout);
		setTitle(title);

		ListView listView = (ListView)dialogLayout.findViewById(R.id.fileListView);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final String dirString = Environment.getExternalStorageDirectory().toString();
		// The stored path is relative to the external storage root, for example "WSDV" or
		// "WSDV/A"; "WSDV" is both the default and the value the root entry stores.
		String currentPath = pref.getString("localPath", "WSDV");
		TextView textPath = (TextView)dialogLayout.findViewById(R.id.path);
		textPath.setText(context.getString(R.string.path) + dirString + "/" + currentPath);
		
		// create WSDV folder if it doesn't exist
		File rootFolder = new File(dirString, "WSDV");
		// Made before listing so that a first run starts with an existing, empty WSDV folder and
		// an empty list.
		if (rootFolder.exists() == false) {
			rootFolder.mkdirs();
		}
		// list folders for the root folder
		File[] files = rootFolder.listFiles();
		// listFiles returns null when the folder cannot be read, which the loop treats as no
		// entries; plain files are skipped so only directories become rows.
		for (int i=0; files != null && i< files.length; i++) {
			if (files[i].isDirectory()) {
				folders.add(files[i].getName());
			}
		}
		
		// The root entry is added only when there are subfolders, so with none the list stays
		// empty; subfolders A and B give "./" followed by A and B in listing order.
		if (folders.size() > 0) {
			folders.add(0, "./");
		}
		
		adapter = new FoldersViewAdapter(context, folders);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String strNewPath;
				// Row 0 is the "./" entry and maps to the WSDV folder itself; with ["./", "A",
				// "B"], row 2 gives "WSDV/B".
				if (position == 0) {
					strNewPath = "WSDV";
				}
				else {
					strNewPath = "WSDV/" + folders.get(position);
				}
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefEditor = pref.edit();
				prefEditor.putString("localPath", strNewPath);
				// commit writes the preference before returning, so the stored path is already
				// current when updateFolder runs below.
				prefEditor.commit();
				
				// update path
				TextView textPath = (TextView)dialogLayout.findViewById(R.id.path);
				String strRoot = Environment.getExternalStorageDirectory().toString();
				textPath.setText(context.getString(R.string.path) + strRoot + "/" + strNewPath);
				
				// update folder
				DxtWiFi.sdCard.updateFolder(strNewPath);				
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// The root entry gets no menu, so it can never be renamed or deleted from here.
				if (position != 0) {
					// Captured as a name rather than a position, because the rename and delete
					// handlers look it up in the list by value.
					final String folder = folders.get(position);
					PopupMenu popup = new PopupMenu(context, v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.edit_folder, popup.getMenu());
					popup.show();
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								case R.id.action_delete:
									showDeleteDialog(folder);
									break;

								case R.id.action_rename:
									showRenameDialog(folder);
									break;

								default:
									break;
							}
							return false;
						}
					});
				}
				// Consumed where the menu shows, so the release does not also pick the folder.
				return position != 0;
			}
		});
		
		Button btnAdd = (Button)findViewById(R.id.folder_add);
		btnAdd.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				final View newFolderView = LayoutInflater.from(context).inflate(R.layout.dialog_add_new_folder, null);
				
				AlertDialog newFolderDialog = new AlertDialog.Builder(context).setTitle(R.string.folders_add).setView(newFolderView).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText newFolderEdit = (EditText)newFolderView.findViewById(R.id.new_folder_edit);
						String strNewFolder = newFolderEdit.getText().toString();
						// An empty name does nothing and the input dialog simply closes.
						if (strNewFolder.length() > 0) {
							String strRoot = Environment.getExternalStorageDirectory().toString();
							String strNewPath = "WSDV/" + strNewFolder;
							File newPath = new File(strRoot, strNewPath);
							// Any existing file or folder with that name stops the creation; only
							// the duplicate message is shown and nothing else changes.
							if (newPath.exists()) {
								AlertDialog duplicateDialog = new AlertDialog.Builder(context).setTitle(R.string.folders_add).setMessage(R.string.duplicate_folder).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {	
									}
								}).create();
								duplicateDialog.show();
							}
							else {
								newPath.mkdirs();
								
								SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor prefEditor = pref.edit();
								// A newly created folder immediately becomes the current folder.
								prefEditor.putString("localPath", strNewPath);
								prefEditor.commit();

								// Restores the root entry when this is the first subfolder, so the
								// new name lands at index 1 and position 0 still means WSDV.
								if (folders.size() == 0) {
									folders.add("./");
								}
								// Appended at the end rather than placed in listing order.
								folders.add(strNewFolder);
								
								// update path
								TextView textPath = (TextView)dialogLayout.findViewById(R.id.path);
								textPath.setText(context.getString(R.string.path) + strRoot + "/" + strNewPath);

								adapter.notifyDataSetChanged();
								
								// update folder
								DxtWiFi.sdCard.updateFolder(strNewPath);
							}
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {	
					}
				}).create();
				newFolderDialog.show();
			}		
		});
		
		Button btnClose = (Button)findViewById(R.id.folder_close);
		btnClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				FoldersDialog.this.dismiss();
			}		
		});		
		
	}
	
	/**
	 * Asks for a new name and renames WSDV/folder on disk; the preference, label and card folder
	 * change only when the renamed folder was the current one, while the list row is always
	 * updated.
	 */
	private void showRenameDialog(final String folder) {
		final View renameFolderView = LayoutInflater.from(context).inflate(R.layout.dialog_rename_folder, null);
		AlertDialog renameFolderDialog = new AlertDialog.Builder(context).setTitle(R.string.action_rename).setView(renameFolderView).setMessage(context.getString(R.string.rename_msg1) + folder + "\n" + context.getString(R.string.rename_msg2)).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText renameFolderEdit = (EditText)renameFolderView.findViewById(R.id.rename_folder_edit);
				String strNewFolder = renameFolderEdit.getText().toString();
				if (strNewFolder.length() > 0) {
					String strRoot = Environment.getExternalStorageDirectory().toString();
					String strNewPath = "WSDV/" + strNewFolder;
					try {
						File newPath = new File(strRoot , strNewPath);
						// A clash with any existing name only shows the duplicate message; the
						// original folder is left untouched.
						if (newPath.exists()) {	
							AlertDialog duplicateDialog = new AlertDialog.Builder(context).setTitle(R.string.folders_add).setMessage(R.string.duplicate_folder).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {	
								}
							}).create();
							duplicateDialog.show();
						}
						else {
							String oldFolder = "WSDV/" + folder;
							File original = new File(strRoot, oldFolder);
							// When the rename fails, the method returns without touching the
							// preference or the list, and no message is shown.
							if (original.renameTo(newPath) == false) {
								return;
							}
							
							// change path if the renamed folder is the current folder
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
							String currentFolder = pref.getString("localPath", "WSDV");
							// Compares full relative paths such as "WSDV/A", the form every
							// handler stores.
							if (currentFolder.equals(oldFolder)) {
								SharedPreferences.Editor prefEditor = pref.edit();
								prefEditor.putString("localPath", strNewPath);
								prefEditor.commit();
								
								TextView textPath = (TextView)findViewById(R.id.path);
								textPath.setText(context.getString(R.string.path) + strRoot + "/" + strNewPath);

								// update folder
								DxtWiFi.sdCard.updateFolder(strNewPath);
							}
							
							// Replaced at the same index so the row keeps its position in the
							// list.
							int index = folders.indexOf(folder);
							folders.remove(index);
							folders.add(index, strNewFolder);
							
							adapter.notifyDataSetChanged();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {	
			}
		}).create();
		renameFolderDialog.show();
	}
	
	/**
	 * Confirms, then removes WSDV/folder with everything in it; if it was the current folder, the
	 * preference, label and card folder fall back to the WSDV folder itself.
	 */
	private void showDeleteDialog(final String folder) {
		AlertDialog deleteDialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.action_delete) + ": " + folder).setMessage(R.string.delete_warning).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String dirString = Environment.getExternalStorageDirectory().toString();
				String path = "WSDV/" + folder;
				File file = new File(dirString, path);
				// A folder that is already gone from disk leaves the list and preference
				// unchanged.
				if (file.exists() == true) {
					try {
						delete(file);
						// Removed by value; the "./" entry stays even when this was the last
						// subfolder.
						folders.remove(folder);
						
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
						String currentFolder = pref.getString("localPath", "WSDV");
						if (currentFolder.equals(path)) {
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("localPath", "WSDV");
							editor.commit();
							
							TextView textPath = (TextView)findViewById(R.id.path);
							String strRoot = Environment.getExternalStorageDirectory().toString();
							textPath.setText(context.getString(R.string.path) + strRoot + "/" + "WSDV");

							// update folder
							DxtWiFi.sdCard.updateFolder("WSDV");
						}
						
						adapter.notifyDataSetChanged();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {	
			}
		}).create();
		deleteDialog.show();
	}
	
	/**
	 * Depth-first: children are deleted before their directory, since File.delete only removes
	 * empty directories. File.delete reports failure through its return value rather than an
	 * exception, so if any child survives, the second emptiness check sees a non-empty directory
	 * and leaves it, and the tree is only partly removed.
	 */
	protected void delete(File file) throws IOException {
		if (file.isDirectory()) {
			// directory is empty, then delete it
			if (file.list().length == 0) {
				file.delete();
				DXTdebug.debug_write("Directory is deleted : " + file.getAbsolutePath());
			}
			else {
				// list all the directory contents
				String files[] = file.list();
				for (String temp : files) {
					File fileDelete = new File(file, temp);
					// recursive delete
					delete(fileDelete);
				}

				// check the directory again, if empty then delete it
				if (file.list().length == 0) {
					file.delete();
					DXTdebug.debug_write("Directory is deleted : " + file.getAbsolutePath());
				}
			}
		}
		else {
			// if file, then delete it
			file.delete();
			DXTdebug.debug_write("File is deleted : " + file.getAbsolutePath());
		}
	}

	/**
	 * Shows each folder name with a folder icon; the list it holds is the dialog's own folders
	 * list, so edits there appear after notifyDataSetChanged.
	 */
	class FoldersViewAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final List<String> folders;

		public FoldersViewAdapter(Context context, List<String> folders) {
			// The layout passed to super is not used for rows, because getView builds every row
			// itself from file_list.
			super(context, R.layout.dialog_folders, folders);
			this.context = context;
			this.folders = folders;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.file_list, parent, false);
			ImageView thumb = (ImageView)rowView.findViewById(R.id.thumb);
			thumb.setImageResource(R.drawable.browse_folders);
			TextView textName = (TextView)rowView.findViewById(R.id.filename);
			textName.setText(folders.get(position));
			TextView textSize = (TextView)rowView.findViewById(R.id.filesize);
			// INVISIBLE hides the size field but keeps its space in the row.
			textSize.setVisibility(View.INVISIBLE);
			return rowView;
		}
	}
}
