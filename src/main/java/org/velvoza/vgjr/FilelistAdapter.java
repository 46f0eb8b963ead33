/*
 * Shows the upload screen's files in a RecyclerView, one row per entry of files, displaying each
 * decoded name. A tap on the row opens the file chooser for damaged files. A tap on the delete
 * icon sends MOB_REMOVEFILE with the file's guid, and only after a successful reply passes that
 * guid to the activity's removeFiles. Exceptions go to the activity's Error with false.
 */
package org.velvoza.vgjr;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

class FilelistAdapter extends RecyclerView.Adapter<FilelistAdapter.FileViewHolder> {

    /**
     * Keeps the adapter so its click listener can reach the file list and the activity.
     */
    static class FileViewHolder extends RecyclerView.ViewHolder {
        final TextView File;
        final ImageView DeleteFile;

        FileViewHolder(View v, final FilelistAdapter adapter) {
            //Constructor
            super(v);


            File = (TextView) v.findViewById(R.id.fileName);
            DeleteFile = (ImageView) v.findViewById(R.id.deleteImage);
            try {
                DeleteFile.setOnClickListener(new View.OnClickListener() {
                    @Override //delete this file on the server
                    public void onClick(View v) {
                        try {
                            // The position is read when the icon is tapped, not when the row was
                            // bound, so it matches the row's current entry.
                            int position = getAdapterPosition();
                            // The guid is captured before the request, so the callback removes
                            // that file even if the list changes while the request is pending.
                            final String guidToDelete = adapter.files.get(position).FileGuid;
                            JSONObject parameters = new JSONObject();
                            parameters.put("fg", guidToDelete);
                            adapter.Context.Connect.DoRequest(new ServerRequest("MOB_REMOVEFILE", adapter.Context.GUID, null, parameters, null, null, false, false) {
                                @Override
                                public void success(ServerResponse response) throws Exception {
                                    adapter.Context.removeFiles(Arrays.asList(guidToDelete));


                                }
                            });

                        } catch (Exception o_O) {
                            adapter.Context.Error(null, o_O, false);
                        }
                    }
                });
            } catch (Exception o_O) {
                adapter.Context.Error(null, o_O, false);
            }
        }
    }

     FileListItem patternFile;


     /**
      * Row i shows files.get(i); after changing the list, one of the adapter's notify calls is
      * needed for the RecyclerView to redraw.
      */
     ArrayList<FileListItem> files;
    private UploadActivity Context;
    private LayoutInflater Inflater;

    //Constructor
    FilelistAdapter(UploadActivity context) {
        try {
            files = new ArrayList<>();
            Context = context;
            Inflater = LayoutInflater.from(context);
        } catch (Exception o_O) {
            Context.Error(null, o_O, false);
        }
    }

    //Get the items count
    @Override
    public int getItemCount() {
        try {
            return files.size();
        } catch (Exception o_O) {
            Context.Error(null, o_O, false);
            return 0;
        }
    }

    //create a new view
    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            // Inflating with the parent but without attaching gives the row the parent's layout
            // params; the RecyclerView attaches it itself.
            View v = Inflater.inflate(R.layout.activity_upload_item, parent, false);
            // Tapping anywhere on a row opens the file chooser for damaged files.
            v.setOnClickListener(new View.OnClickListener() {
                @Override //open the file chooser
                public void onClick(View v) {
                    try {

                        Context.openChooseFiles(UploadActivity.OPEN_FILE_DAMAGED);
                    } catch (Exception o_O) {
                        Context.Error(null, o_O, false);
                    }
                }
            });
            // Listeners are set once when the view is created, not on each bind, so recycled rows
            // do not collect extra listeners.
            return new FileViewHolder(v, this);
        } catch (Exception o_O) {
            Context.Error(null, o_O, false);
            return null;
        }
    }

    //replace the contents of a view
    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        try {
            // Binding only sets the name; the listeners look up their entry at tap time and need
            // no rebinding.
            holder.File.setText(files.get(position).FileNameDecoded);
        } catch (Exception o_O) {
            Context.Error(null, o_O, false);
        }
    }
}
