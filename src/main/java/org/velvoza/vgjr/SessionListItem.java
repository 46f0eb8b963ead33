/*
 * Holds the values describing one session row (identifier, date, size, state with its text,
 * sub-text and image resource, progress, download count and wait text), all set by the
 * constructor.
 */
package org.velvoza.vgjr;

class SessionListItem {
    String GUID;
    String Date;
    SessionState State;
    int StateImage;
    String StateString;
    int Progress;
    String StateSubString;
    int Downloads;
    String Size;
    String Wait;

    /**
     * The parameter order differs from the field order: Size comes third, before State, and
     * StateImage comes second to last.
     */
    SessionListItem(String GUID, String Date, String Size, SessionState State, int Progress, int Downloads, String StateString, String StateSubString, int StateImage, String Wait) {
        this.GUID=GUID;
        this.Date=Date;
        this.State=State;
        this.StateImage=StateImage;
        this.StateString=StateString;
        this.Progress=Progress;
        this.StateSubString=StateSubString;
        this.Downloads=Downloads;
        this.Size=Size;
        this.Wait=Wait;
    }
}
