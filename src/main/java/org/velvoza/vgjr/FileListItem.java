/*
 * Holds one listed file: its server guid, its FileType and its display name, which the constructor
 * decodes from Base64 and then UTF-8.
 */
package org.velvoza.vgjr;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class FileListItem {
    public String FileNameDecoded;
    public String FileGuid;
    public FileType FileType;


    public FileListItem(String encodedFileName, String guid,FileType type ) throws UnsupportedEncodingException {
        this.FileGuid= guid;
        this.FileType=type;
        byte[] data = Base64.decode(encodedFileName, Base64.NO_WRAP);
        this.FileNameDecoded = new String(data, "UTF-8");

    }
}
