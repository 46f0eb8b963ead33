/*
 * Manages one server-side upload session, identified by the guid passed with the DISPLAYUPLOAD
 * action. It loads the session's existing files and lets the user pick several damaged files and a
 * single pattern file through a file picker. It registers the picked files with the server and
 * mirrors the server's answers in the list adapter, which holds the file rows and the pattern
 * entry. After each change to that adapter, it asks the server whether the session may start, and
 * it shows or hides the start button to match. Starting the upload launches UploadService and
 * closes the activity.
 */
package org.velvoza.vgjr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends BaseActivity
{
	/**
	 * Its FilelistAdapter holds the client copy of the session: the files list and patternFile. It
	 * is set only in onCreate on the DISPLAYUPLOAD path, and every method that casts its adapter
	 * relies on that.
	 */
	RecyclerView listDamaged;
	/**
	 * Request codes that onActivityResult matches on; this one also turns on multiple selection in
	 * the picker.
	 */
	public static final int OPEN_FILE_DAMAGED = 1009;
	public static final int OPEN_FILE_PATTERN = 1902;
	/**
	 * Session id checked in onCreate and sent with every server request this activity makes.
	 */
	public String GUID = null;

	public final static String INTENT_DISPLAYUPLOAD = "org.velvoza.vgjr.DISPLAYUPLOAD";

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_upload;
	}

	@Override
	protected String getActionTitle()
	{
		try
		{
			return getResources().getString(R.string.title_header_upload);
		}
		catch (Exception ex)
		{
			Error(null, ex, false);
			return "";
		}
	}

	/**
	 * The request code decides both the selection mode and how onActivityResult will tag the
	 * returned files.
	 */
	public void openChooseFiles(int code)
	{
		try
		{
			Intent i = new Intent(UploadActivity.this, FilePickerActivity.class);
			// Only damaged files allow several at once; the pattern picker returns one file,
			// because the adapter keeps a single patternFile.
			i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, code == OPEN_FILE_DAMAGED);
			i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
			// Configure initial directory by specifying a String.
			// You could specify a String like "/storage/emulated/0/", but that can
			// dangerous. Always use Android's API calls to get paths to the SD-card or
			// internal memory.
			i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
			i.putExtra(FilePickerActivity.EXTRA_START_PATH,
					Environment.getExternalStorageDirectory().getPath());
			startActivityForResult(i, code);
		}
		catch (Exception ex)
		{
			Error(null, ex, false);
		}
	}

	@Override
	protected boolean allowLogin()
	{
		return false;
	}



	/**
	 * Merges server entries with nm, gd and tp keys into the adapter. tp is a FileType ordinal,
	 * the same encoding onActivityResult sends. A PATTERN entry replaces patternFile instead of
	 * being appended. For example, entries [FILE, PATTERN] insert one row and refresh the pattern
	 * frame once. The start button is rechecked only once, after the whole batch.
	 */
	private void addFiles(JSONArray files) throws JSONException, UnsupportedEncodingException
	{
		FilelistAdapter adapter = (FilelistAdapter)listDamaged.getAdapter();

		for (int i = 0; i < files.length(); i++)
		{
			JSONObject item = files.getJSONObject(i);
			FileType filetype = FileType.values()[item.getInt("tp")];
			FileListItem listItem = new FileListItem(item.getString("nm"), item.getString("gd"), filetype);
			if (filetype == FileType.PATTERN) {
				adapter.patternFile = listItem;
				updatePatternView();
			}
			else {
				adapter.files.add(listItem);
				// The new row is always the last index, so only that row is animated in.
				adapter.notifyItemInserted(adapter.files.size() - 1);
			}
		}

		updateStartButton();
	}

	/**
	 * Takes file guids; for each one it removes the first row with a matching FileGuid and ignores
	 * guids not found. patternFile is never searched here.
	 */
	public void removeFiles(List<String> files)
	{
		FilelistAdapter adapter = (FilelistAdapter)listDamaged.getAdapter();

		for (int i = 0; i < files.size(); i++)
		{
			String file = files.get(i);
			for (int p = 0; p < adapter.files.size(); p++)
			{
				if (adapter.files.get(p).FileGuid.equals(file))
				{
					adapter.files.remove(p);
					adapter.notifyItemRemoved(p);
					// Stops at the first match because the removal shifts later indices and the
					// loop's p would no longer line up.
					break;
				}
			}
		}

		updateStartButton();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		try
		{
			super.onCreate(savedInstanceState);

			Log("Reading intent action...");
			Intent intent = getIntent();
			String action = intent.getAction();
			// Without an action nothing is set up, not even listDamaged; the problem is only
			// reported.
			if (action == null)
			{
				Connect.Error("UploadActivity intent.getAction() war null: " + intentToString(intent), null);
				return;
			}
			else if (action.equals(INTENT_DISPLAYUPLOAD))
			{
				Log("Displaying upload view...");
				GUID = intent.getExtras().getString("guid");

				// A bad guid closes the activity, since every later request needs it.
				if (!Util.IsValidGUID(GUID))
				{
					Error("Activity called with invalid guid: " + GUID, null, false);
					UploadActivity.this.finish();
					return;
				}

				listDamaged = (RecyclerView)findViewById(R.id.upload_list);
				listDamaged.setHasFixedSize(true);
				listDamaged.setLayoutManager(new LinearLayoutManager(UploadActivity.this, LinearLayoutManager.VERTICAL, false));

				FilelistAdapter adapter = new FilelistAdapter(UploadActivity.this);
				listDamaged.setAdapter(adapter);

				// Fills the list from the session's existing files; if this fails, the activity
				// closes.
				Connect.DoRequest(new ServerRequest("MOB_GETFILES", GUID, null, null, null,
						getResources().getString(R.string.msg_upload_existing_session_cannot_be_opend), false, false)
				{
					@Override public void success(ServerResponse response) throws Exception
					{
						JSONArray files = response.Response.getJSONArray("files");
						addFiles(files);
					}

					@Override public void error(ServerResponse response) throws Exception
					{
						UploadActivity.this.finish();
					}
				});

				// A tap released on empty list space, where no row lies under the finger, opens
				// the damaged-file picker and consumes the event; touches on rows pass through.
				listDamaged.addOnItemTouchListener(new RecyclerView.OnItemTouchListener()
				{
					@Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
					{
						try
						{
							View child = rv.findChildViewUnder(e.getX(), e.getY());
							if ((child == null ) && (e.getAction() == MotionEvent.ACTION_UP))
							{
								openChooseFiles(OPEN_FILE_DAMAGED);
								return true;
							}
							return false;
						}
						catch (Exception ex)
						{
							Error(null, ex, false);
							return false;
						}
					}

					@Override public void onTouchEvent(RecyclerView rv, MotionEvent e)
					{
					}

					@Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
					{
					}
				});

				RelativeLayout rlPattern = (RelativeLayout)findViewById(R.id.patternFrame);
				LayoutInflater inflater = LayoutInflater.from(this);
				// A single row is inflated once and kept hidden; updatePatternView shows or hides
				// it as patternFile changes.
				final View pattern = inflater.inflate(R.layout.activity_upload_item, null, false);
				pattern.setVisibility(View.GONE);

				rlPattern.addView(pattern);

				rlPattern.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View view)
					{
						try
						{
							openChooseFiles(OPEN_FILE_PATTERN);
						}
						catch (Exception ex)
						{
							Error(null, ex, false);
						}
					}
				});

				View removePatternView = pattern.findViewById(R.id.deleteImage);
				removePatternView.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View view)
					{
						try
						{
							final FilelistAdapter adapter = (FilelistAdapter)listDamaged.getAdapter();
							// There is nothing to remove when no pattern is set.
							if (adapter.patternFile == null)
								return;

							final JSONObject data = new JSONObject();
							data.put("fg", adapter.patternFile.FileGuid);

							// The local pattern is cleared only after the server confirms the
							// removal, so the screen never drops a file the server still has.
							Connect.DoRequest(new ServerRequest("MOB_REMOVEFILE", GUID, null, data, null, null, false, false)
							{
								@Override public void success(ServerResponse response) throws Exception
								{
									adapter.patternFile = null;
									updatePatternView();
									updateStartButton();
								}
							});
						}
						catch (Exception ex)
						{
							Error(null, ex, false);
						}
					}
				});

				FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.buttonStart);
				fab.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View view)
					{
						try
						{
							// On success the upload continues in UploadService and this screen
							// closes. A NOK answer that carries a trial key shows the trial-limit
							// message; other errors are left to ServerRequest.
							Connect.DoRequest(new ServerRequest("MOB_STARTUPLOAD", GUID, null, null, null, null, true, false)
							{
								@Override public void success(ServerResponse response) throws Exception
								{
									final Intent i = new Intent(UploadActivity.this, UploadService.class);
									startService(i);
									finish();
								}

								@Override public void error(ServerResponse response) throws Exception
								{
									if ((response.State() == ResponseState.NOK) && (response.Response.optString("trial", null) != null))
									{
										ShowMessage(getResources().getString(R.string.msg_trial_limit));
									}
								}
							});

						}
						catch (Exception ex)
						{
							Error(null, ex, false);
						}
					}
				});
			}
			else
			{
				Error("Activity called with invalid action: " + action, null, false);
			}

		}
		catch (Exception ex)
		{
			Error(null, ex, false);
		}
	}

	/**
	 * Swaps the prompt label for the pattern row when patternFile is set, and the reverse when it
	 * is null. The name is cleared so an old one cannot flash when the row reappears.
	 */
	public void updatePatternView()
	{
		try
		{
			RelativeLayout rlPattern = (RelativeLayout)findViewById(R.id.patternFrame);
			View patternView = rlPattern.findViewById(R.id.fileEntry);

			FilelistAdapter adapter = (FilelistAdapter)listDamaged.getAdapter();
			if (adapter.patternFile != null)
			{
				rlPattern.findViewById(R.id.textLabelUploadPattern).setVisibility(View.GONE);

				patternView.setVisibility(View.VISIBLE);
				TextView head = (TextView)patternView.findViewById(R.id.fileName);
				head.setText(adapter.patternFile.FileNameDecoded);
			}
			else
			{
				TextView head = (TextView)patternView.findViewById(R.id.fileName);
				head.setText("");
				rlPattern.findViewById(R.id.textLabelUploadPattern).setVisibility(View.VISIBLE);
				patternView.setVisibility(View.GONE);
			}
		}
		catch (Exception ex)
		{
			Error(null, ex, false);
		}
	}

	/**
	 * The server decides visibility: a success answer shows the button and an error answer hides
	 * it. The change arrives asynchronously, after this method returns.
	 */
	public void updateStartButton()
	{
		try
		{
			final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.buttonStart);

			Connect.DoRequest(new ServerRequest("MOB_GETSESSIONCANSTART", GUID, null, null, null, null, false, false) {
				@Override public void success(ServerResponse response) throws Exception
				{
					fab.setVisibility(View.VISIBLE);
				}

				@Override public void error(ServerResponse response) throws Exception
				{
					fab.setVisibility(View.GONE);
				}
			});

		}
		catch (Exception ex)
		{
			Error(null, ex, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled picks and results for other request codes are ignored.
		if (resultCode != Activity.RESULT_OK || ((requestCode != OPEN_FILE_DAMAGED) && (requestCode != OPEN_FILE_PATTERN)))
			return;

		try
		{
			JSONArray addList = new JSONArray();

			List<Uri> files = Utils.getSelectedFilesFromResult(data);
			boolean emptyFilesFound = false;
			boolean oversizeFilesFound = false;
			for (Uri uri: files)
			{
				File file = Utils.getFileForUri(uri);

				final long fileSize = file.length();
				// Files are skipped, and only flagged, at Integer.MAX_VALUE bytes or more (about 2
				// GiB, so a 3 GB file counts as oversize) or at zero bytes. Each message is shown
				// at most once per pick, however many files hit it.
				if (fileSize >= Integer.MAX_VALUE)
				{
					oversizeFilesFound = true;
					continue;
				}
				else if (fileSize <= 0)
				{
					emptyFilesFound = true;
					continue;
				}

				JSONObject item = new JSONObject();
				// Path and name are sent as Base64 of their UTF-8 bytes without line breaks; tp
				// carries the FileType ordinal and ct the byte size.
				item.put("cd", Base64.encodeToString(file.getPath().getBytes("UTF-8"), Base64.NO_WRAP));
				item.put("nm", Base64.encodeToString(file.getName().getBytes("UTF-8"), Base64.NO_WRAP));
				item.put("tp", requestCode == OPEN_FILE_PATTERN ? FileType.PATTERN.ordinal() : FileType.FILE.ordinal());
				item.put("ct", fileSize);
				item.put("sz", 1);
				addList.put(item);
			}

			if (addList.length() > 0)
			{
				final FilelistAdapter adapter = (FilelistAdapter)listDamaged.getAdapter();

				// An existing pattern is removed on the server before the new one is added. The
				// add request is issued right after, without waiting for this removal's answer.
				if ((requestCode == OPEN_FILE_PATTERN) && (adapter.patternFile != null))
				{
					JSONObject remove = new JSONObject();
					remove.put("fg", adapter.patternFile.FileGuid);

					Connect.DoRequest(new ServerRequest("MOB_REMOVEFILE", GUID, null, remove, null, null, false, false)
					{
						@Override public void success(ServerResponse response) throws Exception
						{
							adapter.patternFile = null;
						}
					});
				}

				JSONObject addParameters = new JSONObject();
				addParameters.put("files", addList);

				Connect.DoRequest(new ServerRequest("MOB_ADDFILES", GUID, null, addParameters, null, null, false, false)
				{
					@Override public void success(ServerResponse response) throws Exception
					{
						JSONArray files = response.Response.getJSONArray("files");
						addFiles(files);

						// The server may also name files to drop as a result of the addition; they
						// are removed only after the new entries are in the list.
						JSONArray filesremove = response.Response.getJSONArray("remove");
						if (filesremove.length() > 0)
						{
							List<String> removeList = new ArrayList<String>();
							for (int i = 0; i < filesremove.length(); i++)
								removeList.add(filesremove.getString(i));

							removeFiles(removeList);
						}
					}
				});
			}

			if (emptyFilesFound)
				ShowMessage(getResources().getString(R.string.msg_upload_empty_files_found));
			if (oversizeFilesFound)
				ShowMessage(getResources().getString(R.string.msg_upload_oversize_files_found));
		}
		catch (Exception ex)
		{
			Error(null, ex, false);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void display()
	{
	}

}
