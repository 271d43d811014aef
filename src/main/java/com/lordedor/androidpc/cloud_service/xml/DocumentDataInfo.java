package com.lordedor.androidpc.cloud_service.xml;

/** What the shared document-data file keeps of one document: the page it was left at. */
public class DocumentDataInfo {
    public String documentId;
    public String localPath;
    public int focusPage;
}
