package jp.gartenia.android.voicerecorderpro;

/**
 * One recording in the list, built by LoadRecordingsTask from a row of mytable. The slots follow
 * the constructor order: header, data3, data4, data5, data5, data6, data7, data8, data9, data10,
 * data12, data13, data14, data15, data16.
 */
public class RecordingItem {
    String header;
    String fileKey;
    String createdTime;
    String title;
    String baseName;
    String extension;
    String filePath;
    String headerId;
    String duration;
    String size;
    /**
     * An int, unlike the other slots, so that it can be compared as a number.
     */
    int lockFlag;
    String sampleRate;
    String memo;
    String directoryPath;
    int channelType;

    /**
     * Only stores the arguments. Nothing is checked, so null strings and any int value are kept as
     * given.
     */
    public RecordingItem(String header, String fileKey, String createdTime, String title, String baseName,
                         String extension, String filePath, String headerId, String duration, String size,
                         int lockFlag, String sampleRate, String memo, String directoryPath, int channelType) {
        this.header = header;
        this.fileKey = fileKey;
        this.createdTime = createdTime;
        this.title = title;
        this.baseName = baseName;
        this.extension = extension;
        this.filePath = filePath;
        this.headerId = headerId;
        this.duration = duration;
        this.size = size;
        this.lockFlag = lockFlag;
        this.sampleRate = sampleRate;
        this.memo = memo;
        this.directoryPath = directoryPath;
        this.channelType = channelType;
    }
}
