/*
 * Cloud event entry for a Google Drive file, holding its file id, parent date folder name and file
 * name with getters and setters. The setters change only these fields; Time and EventTime stay as
 * built.
 */
package jp.co.brivetor.smacame.cloud;

public class EventInfoMp4_G extends EventInfoMp4 {

    String id;
    String parentFolder;
    String fname;

    public EventInfoMp4_G(int EvtType, long Time, int EvtStatus, String id, String parentFolder, String fname){
        super( EvtType, Time, EvtStatus );
        this.id = id;
        this.parentFolder = parentFolder;
        this.fname = fname;

        EventTime = getSTimeDay( Time ); // Time:Asia/Tokyoであること。内部でgmtに切り替えて処理する。
    }

    public String getId(){
        return id;
    }

    public void setId(String _id){
        id = _id;
    }

    public String getFName(){
        return fname;
    }

    public void setFName(String _fname){
        fname = _fname;
    }

    public String getParentFolder(){
        return parentFolder;
    }

    public void setParentFolder(String _par){
        parentFolder = _par;
    }

}
