/*
 * One row of the vecfiles record held as plain fields; each setter stores its value unchanged, so
 * a field never set is null or 0. Getters exist only for the row key, the two local paths and the
 * two type codes.
 */
package com.hyphenate.chat;

/**
 * One row of the local record of a video-session file (table vecfiles): type 0 image, 1 video,
 * 2 file; localtype 0 while the local copy is not yet handled.
 */
public class FilePathMessage {
    private String msgid;
    private long msgtime;
    private int msgdir;
    /**
     * url and thumburl keep the remote addresses, while localurl and localthumburl keep the local
     * copies.
     */
    private String url;
    private String localurl;
    private String filename;
    private String filetype;
    /**
     * Stored without checks, so a value other than 0, 1 or 2 is kept as given.
     */
    private int type;
    /**
     * Starts at 0, which the class note reads as the local copy not yet handled, until a caller
     * sets it.
     */
    private int localtype;
    private String thumburl;
    private String localthumburl;
    private String userName;
    private String rtcsessionid;
    /**
     * columnone and columntwo are stored as given; this class reads neither.
     */
    private String columnone;
    private String columntwo;

    public String getMsgid() {
        return msgid;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    public void setMsgtime(long msgtime) {
        this.msgtime = msgtime;
    }

    public void setMsgdir(int msgdir) {
        this.msgdir = msgdir;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalurl() {
        return localurl;
    }

    public void setLocalurl(String localurl) {
        this.localurl = localurl;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLocaltype() {
        return localtype;
    }

    public void setLocaltype(int localtype) {
        this.localtype = localtype;
    }

    public void setThumburl(String thumburl) {
        this.thumburl = thumburl;
    }

    public String getLocalthumburl() {
        return localthumburl;
    }

    public void setLocalthumburl(String localthumburl) {
        this.localthumburl = localthumburl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setRtcsessionid(String rtcsessionid) {
        this.rtcsessionid = rtcsessionid;
    }

    public void setColumnone(String columnone) {
        this.columnone = columnone;
    }

    public void setColumntwo(String columntwo) {
        this.columntwo = columntwo;
    }
}
