/*
 * Holds one group's index, which GroupListAdapter sends as group.
 */
package org.velvoza.vgjr;

import android.content.Context;
import android.view.LayoutInflater;

class GroupListItem {
    int Index;

    GroupListItem(int index, String guid, Context context,LayoutInflater inflater) {
        Index = index;
    }
}
