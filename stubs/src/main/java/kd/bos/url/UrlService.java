// Stand-in for the host's URL service: an attachment's full URL is its stored file's file: URL.
package kd.bos.url;

import kd.bos.fileservice.FileService;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        return FileService.getFile(path).toURI().toString();
    }
}
