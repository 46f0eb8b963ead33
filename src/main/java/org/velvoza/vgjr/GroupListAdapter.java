/*
 * ListView adapter with one row per group, each row holding a RecyclerView of that group's images.
 * Each getView call sends MOB_GETGROUPINFO for the row's group, including repeated calls for the
 * same position. The request's work callback builds an ImageListAdapter from the reply's images
 * array. On success that adapter is installed in the row as a three-column vertical staggered
 * grid, provided the row still shows the same group. Exceptions go to the activity's Error with
 * false.
 */
package org.velvoza.vgjr;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class GroupListAdapter extends BaseAdapter {

    private ViewActivity Context;
    private List<GroupListItem> Groups;
    private String GUID;
    private LayoutInflater inflater;

    //Constructor
    GroupListAdapter(int groupCount, String guid, ViewActivity context) {
        Context = context;
        try {
            Groups = new ArrayList<>();
            inflater = LayoutInflater.from(context);
            GUID = guid;
            // Items get indexes 0 to groupCount-1, so a count of 3 gives 0, 1 and 2; a count of
            // zero or less leaves the list empty.
            for (int i = 0; i < groupCount; i++) {
                Groups.add(new GroupListItem(i,guid,context,inflater));
            }
        } catch (Exception o_O) {
            Context.Error(null, o_O, false);
        }
    }

    //get item count
    @Override
    public int getCount() {
        try {
            return Groups.size();
        } catch (Exception o_O) {
            Context.Error(null, o_O, false);
            return 0;
        }
    }

    //returns an item on position
    @Override
    public Object getItem(int position) {
        try {
            return Groups.get(position);
        } catch (Exception o_O) {
            Context.Error(null, o_O, false);
            return null;
        }
    }

    //returns an item id on position
    @Override
    public long getItemId(int position) {
        try {
            // The id is the group index, which equals the item's position.
            return Groups.get(position).Index;
        } catch (final Exception o_O) {
            Context.Error(null, o_O, false);
            return 0;
        }
    }

    //returns a view for an item on position
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // A recycled row is reused as is; the layout's root has to be a RecyclerView,
            // otherwise the cast throws and null is returned.
            final RecyclerView recView = (RecyclerView)(convertView != null ? convertView : inflater.inflate(R.layout.activity_view_item, parent, false));
            final GroupListItem item = Groups.get(position);
            // The row remembers its group, so a late answer for the group it showed before is dropped.
            recView.setTag(item);
            JSONObject parameters = new JSONObject();
            parameters.put("group", item.Index);
            Context.Connect.DoRequest(new ServerRequest("MOB_GETGROUPINFO", GUID, null, parameters, null, null, false, false) {
                @Override
                public void work(ServerResponse response) throws Exception {
                    // work runs before the reply is handed back, on the worker thread for
                    // asynchronous requests, so the image adapter is built there and passed on
                    // through WorkingObject.
                    response.WorkingObject = new ImageListAdapter(item.Index,GUID, response.Response.getJSONArray("images"), Context, inflater);
                }
                @Override
                public void success(ServerResponse response) throws Exception {
                    if (recView.getTag() != item) return;
                    recView.setHasFixedSize(true);
                    // Three columns stacked vertically.
                    recView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
                    recView.setAdapter((ImageListAdapter) response.WorkingObject);
                }
                @Override
                public void error(ServerResponse response) throws Exception {
                    // A failure is only logged; the row keeps whatever adapter it had before.
                    Context.Log("Groupinfo data could not be retreived: " + response.Message);
                }
            });
            return recView;
        } catch (Exception o_O) {
            Context.Error(null, o_O, false);
            return null;
        }
    }
}
