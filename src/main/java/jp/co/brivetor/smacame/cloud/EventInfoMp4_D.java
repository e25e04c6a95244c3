/*
 * Cloud event entry for a Dropbox file that keeps its FileMetadata. The name and display path are
 * read straight from that metadata, which must not be null.
 */
package jp.co.brivetor.smacame.cloud;

import com.dropbox.core.v2.files.FileMetadata;

public class EventInfoMp4_D extends EventInfoMp4 {

    FileMetadata metadata;

    public EventInfoMp4_D(int EvtType, long Time, int EvtStatus, FileMetadata metadata ){
        super( EvtType, Time, EvtStatus );
        this.metadata = metadata;
        EventTime = getSTimeDay( Time ); // Time:Asia/Tokyoであること。内部でgmtに切り替えて処理する。
    }

    public FileMetadata getFileMetadata(){ return metadata; }

    public String getName(){ return metadata.getName(); }
    public String getPathDisplay(){ return metadata.getPathDisplay(); }
}
